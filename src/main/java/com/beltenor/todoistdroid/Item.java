/*
 * Holds one task and builds it from the server's JSON. Array text becomes a JSONArray, and each
 * element is parsed into an Item. Parsing turns the due-date text into a Date and the checked text
 * into a Boolean, and it sets a default priority. formatLabels renders the label ids through a
 * Bundle of Label objects, either as @-prefixed words or as a comma-separated list. The class is
 * Serializable so an Item can travel in a Bundle, as ItemEditActivity does.
 */
package com.beltenor.todoistdroid;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AndroidException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item implements Serializable {
	private static final long serialVersionUID = 1341538432103068481L;
	private String id;
	private String userId;
	private Date dueDate;
	/**
	 * The server's own date text, kept beside the parsed dueDate; ItemEditActivity shows and sends
	 * this text, not the Date.
	 */
	private String dateString;
	private Boolean collapsed;
	private int indent;
	private Boolean checked;
	/**
	 * Starts at 1, the lowest value; parsing also turns a missing or 0 priority into 1.
	 */
	private int priority = 1;
	private String content;
	/**
	 * Label ids; formatLabels looks each one up as a key in its labelMap Bundle.
	 */
	private String[] labels;

	
	public static List<Item> parseItemsFromJsonArray(String itemsString) throws AndroidException {
		try {
			JSONArray itemsArray = new JSONArray(itemsString);
			return parseItemsFromJsonArray(itemsArray);
		} catch (JSONException e) {
			throw new AndroidException(e);
		}
	}
	
	public static List<Item> parseItemsFromJsonArray(JSONArray itemsArray) throws AndroidException {
		List<Item> items = new ArrayList<Item>();
		try {
			for (int i = 0; i < itemsArray.length(); i++) {
				// Each element is read as text and parsed again as an object. One bad element
				// fails the whole list with an AndroidException.
				items.add(parseItemFromJsonObject(itemsArray.getString(i)));
			}
			return items;
		} catch (JSONException e) {
			throw new AndroidException(e);
		}
	}
	
	public static Item parseItemFromJsonObject(String itemString) throws AndroidException {
		Item item = new Item();
		try {
			JSONObject itemObject = new JSONObject(itemString);
			item.id = itemObject.getString("id");
			item.dateString = itemObject.getString("date_string");
			String dueDateStr = itemObject.getString("due_date");
			// An empty value or the text "null" means there is no due date, so dueDate stays null.
			if (!(dueDateStr == null || dueDateStr.length() <= 0 || dueDateStr.equals("null"))) {
				try {
					// Parses text such as "Mon Jan 5 14:30:00 2009". Day and month names are
					// the server's English ones, whatever the device's language. A date that fails
					// to parse leaves dueDate null without an error.
					SimpleDateFormat df = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
					item.dueDate = df.parse(dueDateStr);
				} catch (ParseException e) {}
			}
			item.content = itemObject.getString("content");
			// Only the text "1" counts as checked; "0" or any other value is false.
			item.checked = itemObject.getString("checked").equals("1");
			JSONArray labelArray = itemObject.getJSONArray("labels");
			item.labels = new String[labelArray.length()];
			for (int i = 0; i < labelArray.length(); i++) {
				item.labels[i] = labelArray.getString(i);
			}
			// A missing or non-integer priority becomes 0 here and then 1 below. For example, an
			// absent key gives 0, which becomes 1.
			try {
				item.priority = itemObject.getInt("priority");
			} catch (JSONException e) {
				item.priority = 0;
			}
			if (item.priority == 0)
				item.priority = 1;
			// Unlike priority, indent is required: if it is missing, the whole item fails.
			item.indent = itemObject.getInt("indent");
			return item;
		} catch (JSONException e) {
			throw(new AndroidException(e));
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId){
		this.userId = userId;
	}


	/**
	 * Null when the item has no date or its date failed to parse; DateComparator sorts such items
	 * last.
	 */
	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	
	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}
	
	/**
	 * The JSON parser never sets this, so it stays null unless a caller sets it.
	 */
	public Boolean getCollapsed() {
		return collapsed;
	}

	public void setCollapsed(Boolean collapsed) {
		this.collapsed = collapsed;
	}
	
	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}
	
	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setLabels(String[] labels) {
		this.labels = labels;
	}
	
	public String[] getLabels() {
		return labels;
	}
	
	// If labelMap is null or doesn't contain a label specified in labels, returns the id instead of the name
	public SpannableString formatLabels(Bundle labelMap, boolean ampersand) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		boolean first = true;
		for (String label:labels) {
			StringBuilder sb = new StringBuilder();
			String name = label;
			String color = null;
			// A label missing from the map keeps its id as its name and gets no color.
			if (labelMap != null && labelMap.containsKey(label)) {
				Label l = (Label)labelMap.get(label);
				name = l.name;
				color = l.color;
			}
			// Separators go only between labels. With ids ["12","34"] and a map naming 12 "work",
			// ampersand true gives "@work @34" and false gives "work, 34 ".
			if (first)
				first = false;
			else
				if (ampersand)
					ssb.append(" ");
				else
					ssb.append(", ");
			if (ampersand)
				sb.append("@");
			sb.append(name);
			if (color != null) {
				// A colored label is wrapped in a font tag and parsed as HTML, so its color
				// becomes a span in the result.
				ssb.append(Html.fromHtml("<font color=\"" + color + "\">" + sb.toString() + "</font>"));
			} else
				ssb.append(sb);
		}
		// Add a space if there were any labels
		if (!ampersand && ssb.length() > 0)
			ssb.append(" ");
		return new SpannableString(ssb);
	}

}
