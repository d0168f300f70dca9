/*
 * Holds one result group of a query response (a name, a type, a colour and the items it matched)
 * and turns the JSON response into a list of such groups. parseQueryFromJsonArray takes the outer
 * array, hands each element as text to parseQueryFromJsonObject and concatenates what it returns.
 * The type field of each element decides how many groups it yields and how they are named. Every
 * JSONException is rethrown as an AndroidException.
 */
package com.beltenor.todoistdroid;

import android.util.AndroidException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Query {
	
	public static final String VIEWALL_TYPE = "viewall";
	public static final String DATE_TYPE = "date";
	public static final String PRIORITY_TYPE = "priority";
	public static final String OVERDUE_TYPE = "overdue";
	
	private String id;
	private String name;
	private String type;
	private String color;
	private List<Item> items = new ArrayList<Item>();
	
	public Query() {
		// Every query starts with the colour for index 0; callers may replace it, as
		// QueryListActivity does for project-based groups.
		color = Todoist.GetColorString(0);
	}
	
	public static List<Query> parseQueryFromJsonArray(String queriesString) throws AndroidException  {	
		List<Query> queries = new ArrayList<Query>();
	
		try {
			JSONArray queriesArray = new JSONArray(queriesString);
			
			for(int i = 0; i < queriesArray.length(); i++) {		
				// getString returns each element as JSON text, which is parsed again; one element
				// can yield several queries, hence addAll.
				queries.addAll(Query.parseQueryFromJsonObject(queriesArray.getString(i)));
			}
		
		} catch(JSONException je) {
			throw new AndroidException(je);
		}
				
		return queries;		
	}
	
	
	public static List<Query> parseQueryFromJsonObject(String queryString) throws AndroidException {
		
		List<Query> queries = new ArrayList<Query>();
		
		try {
			JSONObject queryObject = new JSONObject(queryString);
			
			String type = queryObject.getString("type");
			JSONArray dataArray = queryObject.getJSONArray("data");
			
			// A viewall element yields one query per entry in data, taking the entry's project id
			// and name, with its uncompleted value read as a string and parsed into items. Each
			// other type yields exactly one query whose items are the whole data array.
			if(type.equals(VIEWALL_TYPE)) {				
				for(int i = 0; i < dataArray.length(); i++) {
					JSONObject dataObject = dataArray.getJSONObject(i);
					Query query = new Query();
					query.setType(type);
					String projectId = dataObject.getString("project_id");
					query.id = projectId;					
					String projectName = dataObject.getString("project_name");
					query.name = projectName;
					String uncompleted = dataObject.getString("uncompleted");
					query.items.addAll(Item.parseItemsFromJsonArray(uncompleted));					
					queries.add(query);
				}
			} else if (type.equals(OVERDUE_TYPE)) {
				Query query = new Query();
				query.setType(type);
				query.name = "Overdue";
				query.items = Item.parseItemsFromJsonArray(dataArray);			
				queries.add(query);				
			} else if(type.equals(PRIORITY_TYPE)) {
				Query query = new Query();
				query.setType(type);
				String priority = queryObject.getString("query");
				// A priority value matching none of the four constants leaves the name null.
				if(priority.equals(Todoist.QUERY_PRIORITY_1)) {
					query.name = "Priority 1";
				} else if(priority.equals(Todoist.QUERY_PRIORITY_2)) {
					query.name = "Priority 2";
				} else if(priority.equals(Todoist.QUERY_PRIORITY_3)) {
					query.name = "Priority 3";
				} else if(priority.equals(Todoist.QUERY_PRIORITY_4)) {
					query.name = "Priority 4";
				}
				query.items = Item.parseItemsFromJsonArray(dataArray);			
				queries.add(query);
			} else if(type.equals(DATE_TYPE)){
				Query query = new Query();
				query.setType(type);				
				String date = queryObject.getString("query");				
				query.name = Util.formatDate(date);
									
				query.items = Item.parseItemsFromJsonArray(dataArray);			
				queries.add(query);				
			}
				
		} catch(JSONException ex) {
			throw new AndroidException(ex);
		}
		
		// An unrecognised type adds nothing, so the result is then an empty list.
		return queries;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
