/*
 * Parses a JSON object of labels into a map of Label objects keyed by their id, turning each
 * label's numeric color index into a hex color string.
 */
package com.beltenor.todoistdroid;

import android.util.AndroidException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Label implements Serializable {

	private static final long serialVersionUID = -7231615607974496398L;
	public  String id;
	public String name;
	public String color;
	/**
	 * The color value read from the JSON is an index into this array, so only 0 to 7 select an
	 * entry.
	 */
	private static String[] colors = {"#019412","#A39D01","#E73D02", "#A39D01", "#E702A4", "#1D02E7", "#0082C5", "#555"};
	
	public static Map<String, Label> parseMapFromJsonObject(String labelString) throws AndroidException  {
		// label map is keyed by label.id
		Map<String, Label> labels = new HashMap<String, Label>();
		try {
			JSONObject labelsObject = new JSONObject(labelString);
			// The outer keys are used only to reach each entry; the map key comes from the entry's
			// own id.
			Iterator<String> i = labelsObject.keys();
			while (i.hasNext()) {
				String key = i.next();
				JSONObject labelObject = labelsObject.getJSONObject(key);
				Label label = new Label();
				label.id = labelObject.getString("id"); 
				label.name = labelObject.getString("name");
				label.color = colors[labelObject.getInt("color")];
				
				labels.put(label.id, label);
			}
		} catch (JSONException e) {
			// JSON errors are rethrown as AndroidException, the type the callers catch.
			throw new AndroidException(e);
		} 
		return labels;
	}

}
