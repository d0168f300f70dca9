package com.beltenor.todoistdroid;

import android.util.AndroidException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Serializable {
	private static final long serialVersionUID = 3964844470892451722L;
	private String id;
	private String name = "";
	private List<Project> children = new ArrayList<Project>();
	/**
	 * The default color string comes from palette index 0, matching the default colorIndex.
	 */
	private String colorString = Todoist.GetColorString(0);
	private int colorIndex = 0;
	/**
	 * Defaults to 1, the top level in parseFromJsonArray.
	 */
	private int indent = 1;
	private int cache_count;
	private boolean collapsed;

	public static List<Project> parseFromJsonArray(String projectsString) throws AndroidException {
		List<Project> projects = new ArrayList<Project>();
		try {
			JSONArray projectsArray = new JSONArray(projectsString);
			// For example, indents [1,2,3,1] give two top-level projects: the first has two
			// children, the indent-2 and indent-3 entries in one flat list, and the second has
			// none.
			for (int i = 0; i < projectsArray.length(); i++) {
				JSONObject projectObject = projectsArray.getJSONObject(i);
				Project project = parseFromJsonObject(projectObject);
				projects.add(project);
				for (int j = i + 1; j < projectsArray.length(); j++) {
					JSONObject childObject = projectsArray.getJSONObject(j);
					// Any indent other than 1 counts as a child, so deeper levels are flattened
					// under the same parent; a first entry with an indent above 1 still becomes a
					// top-level project.
					if (childObject.getInt("indent") == 1) {
						break;
					} else {
						Project childProject = parseFromJsonObject(childObject);
						project.children.add(childProject);
						// Advancing i skips the child just consumed, so the outer loop does not
						// add it again at the top level.
						i++;
					}
				}
			}

		} catch (JSONException e) {
			// JSON errors, including missing keys, surface as AndroidException, and no partial
			// list is returned.
			throw new AndroidException(e);
		}
		return projects;
	}

	public static Project parseFromJsonObject(String projectString) throws AndroidException {
		try {
			JSONObject projectObject = new JSONObject(projectString);
			return parseFromJsonObject(projectObject);
		} catch (JSONException e) {
			throw new AndroidException(e);
		}

	}

	private static Project parseFromJsonObject(JSONObject projectObject) throws JSONException {
		Project project = new Project();
		project.id = projectObject.getString("id");
		project.name = projectObject.getString("name");
		project.indent = projectObject.getInt("indent");
		project.cache_count = projectObject.getInt("cache_count");
		String colorStr = projectObject.getString("color");
		// collapsed is read as an integer, and any non-zero value means collapsed.
		project.setCollapsed(projectObject.getInt("collapsed") != 0);
		// A color starting with '#' is matched against the palette; otherwise it is parsed as a
		// palette index, and a non-numeric value raises NumberFormatException.
		if (colorStr.startsWith("#")) {
			project.setColorString(colorStr);
		} else {
			int color = Integer.parseInt(colorStr);
			project.setColorIndex(color);
		}
		// Children start empty, and parseFromJsonArray fills them in.
		project.children = new ArrayList<Project>();
		return project;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Project> getChildren() {
		return children;
	}

	public void setChildren(List<Project> children) {
		this.children = children;
	}

	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	public void setCacheCount(int itemCount) {
		this.cache_count = itemCount;
	}

	public int getCacheCount() {
		return cache_count;
	}

	public void setColorIndex(int color) {
		// Both fields are set together so that getColorString and getColorIndex agree.
		this.colorString = Todoist.GetColorString(color);
		this.colorIndex = color;
	}

	/**
	 * Changes both fields only when the string equals a palette entry; an unknown color keeps the
	 * previous index and string, and if the palette repeats a string, the last match wins.
	 */
	public void setColorString(String color) {
		String[] strings = Todoist.GetColors();
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].equals(color)) {
				this.colorIndex = i;
				this.colorString = color;
			}
		}
	}

	public String getColorString() {
		return colorString;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;

	}

	public boolean isCollapsed() {
		return collapsed;
	}

}
