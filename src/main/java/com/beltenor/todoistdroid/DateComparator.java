package com.beltenor.todoistdroid;

import java.util.Comparator;

public class DateComparator implements Comparator<Item> {

	private int sort_order;

	public DateComparator(int sort_order) {
		this.sort_order = sort_order;
	}
	
	@Override
	public int compare(Item i1, Item i2) {
		// An item with no due date goes after every item with one.
		if (i1.getDueDate() == null || i2.getDueDate() == null)
			return i1.getDueDate() == null ? (i2.getDueDate() == null ? 0 : 1) : -1;
		if (i1.getDueDate().equals(i2.getDueDate()))
			return 0;
		// Oldest dates first puts earlier dates first, and oldest dates last puts later dates first.
		if (sort_order == Todoist.SORT_ORDER_OLDEST_DATES_FIRST)
			return i1.getDueDate().after(i2.getDueDate()) ? 1 : -1;
		else if(sort_order == Todoist.SORT_ORDER_OLDEST_DATES_LAST)
			return i1.getDueDate().before(i2.getDueDate()) ? 1 : -1;
		else
			return 0;
	}
	
}
