/*
 * Orders items by descending priority, so higher getPriority values sort first and equal
 * priorities compare as 0.
 */
package com.beltenor.todoistdroid;

import java.util.Comparator;

public class PriorityComparitor implements Comparator<Item> {
	public int compare(Item i1, Item i2) {
		return i1.getPriority() == i2.getPriority() ? 0 : i1.getPriority() > i2
				.getPriority() ? -1 : 1;
	}

}
