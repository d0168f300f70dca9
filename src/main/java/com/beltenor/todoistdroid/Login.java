/*
 * Carries one user's account values as a Serializable record so it can travel between activities
 * inside a Bundle. It is built either by parsing a JSON login reply with parseFromJsonObject or by
 * copying another instance field by field.
 */
package com.beltenor.todoistdroid;

import android.util.AndroidException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Login implements Serializable {

	private static final long serialVersionUID = 3914933529522139634L;
	public String api_token;
	public int tz_offset;
	public String start_page;
	public int time_format;
	public int sort_order;
	public String full_name;
	public String timezone;
	public int date_format;
	public String email;
	public String password;

	/**
	 * Copies every field, including password, which parseFromJsonObject never fills in.
	 */
	public Login(Login fromLogin) {
		this.api_token = fromLogin.api_token;
		this.email = fromLogin.email;
		this.date_format = fromLogin.date_format;
		this.full_name = fromLogin.full_name;
		this.password = fromLogin.password;
		this.sort_order = fromLogin.sort_order;
		this.start_page = fromLogin.start_page;
		this.time_format = fromLogin.time_format;
		this.timezone = fromLogin.timezone;
		this.tz_offset = fromLogin.tz_offset;
	}

	public Login() {
	}

	public static Login parseFromJsonObject(String result) throws AndroidException {
		Login login = new Login();
		JSONObject json;
		try {
			json = new JSONObject(result);
			login.api_token = json.getString("api_token");
			// tz_offset is taken from element 1 of a JSON array, not from a plain number; a
			// missing array or one with fewer than two elements throws JSONException.
			login.tz_offset = json.getJSONArray("tz_offset").getInt(1);
			login.start_page = json.getString("start_page");
			login.time_format = json.getInt("time_format");
			login.sort_order = json.getInt("sort_order");
			login.full_name = json.getString("full_name");
			login.timezone = json.getString("timezone");
			login.date_format = json.getInt("date_format");
			login.email = json.getString("email");
		} catch (JSONException e) {
			// Any missing key or wrong type is rethrown as AndroidException, so callers never get
			// a partly filled Login.
			throw new AndroidException(e.getMessage());
		}
		return login;

	}

}
