/*
 * Wraps a remote task service's HTTP API in static methods: the network methods build a GET URL
 * from their arguments and the caller's api_token, send it through getHttp, and hand the reply
 * text to a parse method of Login, Project, Label, Item or Query. Transport failures, a non-200
 * status and some error strings the server returns in quotes all become AndroidException, so
 * callers handle one exception type. The class also holds the Intent extra keys, format constants,
 * color table and start page tables that other screens share. It maps a priority to a display
 * color using the theme preference.
 */
package com.beltenor.todoistdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AndroidException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class Todoist {

	
	/**
	 * Display names of the start page choices; name i pairs with startPageTags[i], so both arrays
	 * must keep the same length and order.
	 */
	private static final String[] startPageNames = {"Blank","Info page",
		"Today and overdue",	
		"Overdue, today and tomorrow",
		"7 day and overdue"		
	};
	
	/**
	 * Tag for each entry of startPageNames, read by index in getStartPageTag and matched back to
	 * an index in getStartPageIndex; the first two equal START_PAGE_BLANK and
	 * START_PAGE_INFO_PAGE, and the rest read as comma separated query terms.
	 */
	private static final String[] startPageTags = {"_blank","_info_page",
		"today, overdue",	
		"od, tod, tom",
		"7 days, overdue"		
	};
	
	
	public static final String START_PAGE_BLANK = "_blank";
	public static final String START_PAGE_INFO_PAGE = "_info_page";
	
	/**
	 * Returns the color string at index i; i must be 0 to 11, the range of Colors, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static String GetColorString(int i) {
		return Colors[i];
	}
	
	/**
	 * Hands out the shared array itself, so callers must treat it as read-only.
	 */
	public static String[] GetColors(){
		return Colors;
	}
	
	/**
	 * Twelve color strings in #rrggbb form; GetColorString and GetColors are the only ways out of
	 * this class.
	 */
	private static final String[] Colors = {
		"#bde876",
		"#ff8581",
		"#ffc472",
		"#faed75",
		"#a8c9e5",
		"#999999",
		"#e3a8e5",
		"#dddddd",
		"#fc603c",
		"#ffcc00",
		"#74e8d4",
		"#3cd6fc"
	};
	
	/**
	 * Compared with login.date_format in Util.getDateString to choose day-month or month-day
	 * order, and sent as a plain number by updateUser.
	 */
	public static final int DATE_DDMMYYYY = 0;
	public static final int DATE_MMDDYYYY = 1;
	
	/**
	 * Compared with login.time_format in Util.getDateString; TIME_1PM selects a 12-hour clock with
	 * AM/PM, anything else a 24-hour clock.
	 */
	public static final int TIME_1300 = 0;
	public static final int TIME_1PM = 1;
	
	public static final int SORT_ORDER_OLDEST_DATES_FIRST = 0;
	public static final int SORT_ORDER_OLDEST_DATES_LAST = 1;
	
	/**
	 * Year-month-day, a literal T, then 24-hour hours and minutes; Util.formatDate parses query
	 * dates with it.
	 */
	public static final String QUERY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";
	
	/**
	 * Query terms that can be combined, in the way the start page tags join several of them with
	 * commas.
	 */
	public static final String QUERY_OVERDUE = "overdue";
	public static final String QUERY_TODAY = "today";
	public static final String QUERY_TOMORROW = "tomorrow";
	public static final String QUERY_7_DAY = "7 day";
	
	public static final String QUERY_PRIORITY_1 = "p1";
	public static final String QUERY_PRIORITY_2 = "p2";
	public static final String QUERY_PRIORITY_3 = "p3";
	public static final String QUERY_PRIORITY_4 = "p4";
	
	/**
	 * Keys for Intent extras and Bundle entries passed between screens; sender and receiver must
	 * use the same constant.
	 */
	public static final String TOKEN_EXTRA = "com.gcisoftware.todoist.token";
	
	public static final String LOGIN_EXTRA = "com.gcisoftware.todoist.login_extra";
	public static final String SAVE_LOGIN_EXTRA = "com.gcisoftware.todoist.login_save";
	public static final String PROJECT_EXTRA = "com.gcisoftware.todoist.projec_extra";
	public static final String LABELS_EXTRA = "com.gcisoftware.todoist.label_extra";
	public static final String ITEM_EXTRA = "com.gcisoftware.todoist.ITEM_extra";
	public static final String HELP_EXTRA = "com.gcisoftware.todoist.help";
	public static final String QUERY_EXTRA = "com.gcisoftware.todoist.query";
	public static final String ITEM_BUNDLE = "com.gcisoftware.todoist.ITEM_bundle";
	public static final String PROJECT_NAME_EXTRA = "com.gcisoftware.todoist.project.name";
	public static final String LOGOUT_EXTRA = "com.gcisoftware.todoist.logout";
	
	public static final String PROJECT_ID_EXTRA = "com.gcisoftware.todoist.project";
	public static final String ITEM_ID_EXTRA = "com.gcisoftware.todoist.item";
	
	public static final String PROJECT_COUNT_EXTRA = "com.gcisoftware.todoist.project.count";
	
	public static final String LOGIN_BUNDLE = "com.gcisoftware.todoist.login_bundle";
	public static final String PROJECT_BUNDLE = "com.gcisoftware.todoist.project_bundle";
	public static final String PROJECT_MAP_EXTRA = "com.gcisoftware.todoist.project_map";
	
	public static final int HELP_EXTRA_TIME = 0;
	public static final int HELP_EXTRA_QUERY = 1;
	public static final int HELP_EXTRA_LABEL = 2;
	public static final int HELP_EXTRA_TEXT = 3;
	public static final int HELP_EXTRA_MAIN = 4;


	/**
	 * Colors indexed by priority minus one; getPriorityColor rewrites slot 0 on each call to
	 * follow the theme.
	 */
	private static final int priorityColors[] = { Color.WHITE, Color.GREEN,Color.BLUE, Color.RED };
	
	/**
	 * Treats priority 0 as 1, then returns priorityColors[priority - 1]: priority 3 gives index 2,
	 * blue, and priority 1 gives white on the "0" theme or black otherwise. Values above 4 or
	 * below 0 fall outside the array and throw.
	 */
	public static int getPriorityColor(int priority, Context lContext){
		if (priority == 0){
			priority = 1;
		}
		
		// The lowest priority color follows the theme: white on dark, black on light
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(lContext.getApplicationContext());		
		String theme = settings.getString(PreferencesActivity.THEME, "0");		
		if (theme.equals("0")){
			priorityColors[0] = Color.WHITE;
		} else {
			priorityColors[0] = Color.BLACK;
		}
	    return priorityColors[priority - 1];
	}
	
	
	/**
	 * Sends email and password as query parameters, each URL-encoded so characters such as & or +
	 * don't split the query. The typed password is stored on the returned Login, where updateUser
	 * resends it when it is non-empty.
	 */
	public static Login login(String username, String password) throws AndroidException {
		String url = "https://todoist.com/API/login?email=" + URLEncoder.encode(username) + "&password=" + URLEncoder.encode(password);
		String result;
		result = getHttp(url);
		Login login = parseUserLoginString(result);
		login.password = password;
		return login;
	}
	
	public static List<String> getTimezones() throws AndroidException{
		String url = "http://todoist.com/API/getTimezones";
		String result = getHttp(url);
		List<String> timezones = parseTimezones(result);
		return timezones;
	}
	
	/**
	 * Expects a JSON array of arrays and keeps the first string of each inner array, so
	 * [["A",1],["B",2]] gives [A, B]; an empty array gives an empty list, and any parse error,
	 * including a reply that isn't an array, is rethrown as AndroidException.
	 */
	private static List<String> parseTimezones(String result) throws AndroidException{
		List<String> timezones = new ArrayList<String>();
		
		try {
			JSONArray itemsArray = new JSONArray(result);
			for( int i = 0; i < itemsArray.length(); i++ ) {
				timezones.add(itemsArray.getJSONArray(i).getString(0));
			}
		} catch (JSONException e) {
			throw new AndroidException(e);
		}
		return timezones;
		
	}

	/**
	 * A reply starting with a double quote is a bare JSON string, which this code treats as an
	 * error code and throws as the exception message before any parsing.
	 */
	public static Login register(String email, String full_name, String password, String timezone) throws AndroidException{
		String result;
		String url = "https://todoist.com/API/register?email=" 
			+ URLEncoder.encode(email) + "&full_name=" 
					+ URLEncoder.encode(full_name) + "&timezone=" 
					+ URLEncoder.encode(timezone) + "&password=" + URLEncoder.encode(password);
		result = getHttp(url);
		if (result.startsWith("\"")){
			throw new AndroidException(result);
		}
		Login login = parseUserLoginString(result);

		return login;
	}
	
	/**
	 * Adds only the text fields that are non-empty, so a blank field is left out of the request,
	 * while date_format, time_format and sort_order are always sent. email, full_name, timezone
	 * and start_page must not be null because length() is called on them; only password is checked
	 * for null. A reply starting with "ERROR_ in quotes is thrown; otherwise the reply is parsed
	 * into a new Login.
	 */
	public static Login updateUser(Login login) throws AndroidException{
		String result;
		// The token is appended without encoding, so it must already be URL-safe.
		StringBuffer url = new StringBuffer("https://todoist.com/API/updateUser?token="+login.api_token);
		
		if (login.email.length() > 0){
			url.append("&email=" + URLEncoder.encode(login.email));
		}
		
	    if (login.full_name.length() > 0){
	    	url.append("&full_name=" + URLEncoder.encode(login.full_name));
	    }
	    
	    if (login.password != null && login.password.length() > 0){
	    	url.append("&password=" + URLEncoder.encode(login.password));
	    }
	    
	    if (login.timezone.length() > 0){
	    	url.append("&timezone=" + URLEncoder.encode(login.timezone));
	    }

	    if (login.start_page.length() > 0){
	    	url.append("&start_page=" + URLEncoder.encode(login.start_page));
	    }
	    
	    url.append("&date_format=" + login.date_format);
	    url.append("&time_format=" + login.time_format); 
	    url.append("&sort_order=" + login.sort_order); 
		result = getHttp(url.toString());
		
		if (result.startsWith("\"ERROR_")){
			throw new AndroidException(result);
		}
		Login loginResult = parseUserLoginString(result);

		return loginResult;
	}
	
	/**
	 * Shared by login, register and updateUser: a reply starting with the quoted string
	 * LOGIN_ERROR is thrown as the message, and anything else goes to Login.parseFromJsonObject.
	 */
	private static Login parseUserLoginString(String result) throws AndroidException {
    	
    	if (result.startsWith("\"LOGIN_ERROR\"")){
			throw new AndroidException(result);
		}
		
		return Login.parseFromJsonObject(result);
	}

	/**
	 * Returns the projects parsed from the JSON array reply by Project.parseFromJsonArray.
	 */
	public static List<Project> getProjects(String api_token) throws AndroidException {
		String url = "https://todoist.com/API/getProjects?token="+api_token;
		String jsonString = getHttp(url);
		return Project.parseFromJsonArray(jsonString);
	}

	/**
	 * Sends the name, color index and indent and returns a new Project parsed from the reply, not
	 * the argument. Only the quoted ERROR_NAME_IS_EMPTY reply is checked here; any other reply
	 * goes straight to Project.parseFromJsonObject.
	 */
	public static Project addProject(String api_token, Project project) throws AndroidException {
		String url = "https://todoist.com/API/addProject?token="+api_token
			+"&name="+URLEncoder.encode(project.getName())
			+"&color="+project.getColorIndex()
			+"&indent="+project.getIndent();
		String jsonString = getHttp(url);

		if (jsonString.startsWith("\"ERROR_NAME_IS_EMPTY\"")){
			throw new AndroidException(jsonString);
		}
		return Project.parseFromJsonObject(jsonString);
	}

	/**
	 * Sends the same fields as addProject plus project_id and returns a new Project parsed from
	 * the reply; only the quoted ERROR_PROJECT_NOT_FOUND reply is checked before parsing.
	 */
	public static Project updateProject(String api_token, Project project) throws AndroidException {
		String url = "https://todoist.com/API/updateProject?token="+api_token
		+"&name="+URLEncoder.encode((project.getName()))
		+"&project_id="+project.getId()
		+"&color="+project.getColorIndex()
		+"&indent="+project.getIndent();
	String jsonString = getHttp(url);
	
	if (jsonString.startsWith("\"ERROR_PROJECT_NOT_FOUND\"")){
		throw new AndroidException(jsonString);
	}
	
	return Project.parseFromJsonObject(jsonString);
	}

	
	/**
	 * The reply is read and ignored, so only transport errors and non-200 statuses reach the
	 * caller.
	 */
	public static void deleteProject(String projectId, String api_token) throws AndroidException {
		String url = "https://todoist.com/API/deleteProject?token="+api_token
		+"&project_id="+projectId;
	getHttp(url);
	}
	
	
	/**
	 * Reads labels as one JSON object and turns it into a map through
	 * Label.parseMapFromJsonObject; projectId and token go into the URL unencoded.
	 */
	private static Map<String, Label> getLabels(String projectId, String api_token) throws AndroidException {
		String url = "https://todoist.com/API/getLabels?project_id="+projectId+"&token="+api_token;
		
		String jsonString = getHttp(url);
		
		return Label.parseMapFromJsonObject(jsonString);
	}
	
	
	/**
	 * Calls getLabels with an empty project id and copies each map entry into a Bundle under the
	 * same key; putSerializable compiles because Label is Serializable. An empty map gives an
	 * empty Bundle.
	 */
	public static Bundle getLabelsBundle(String api_token) throws AndroidException{
		Bundle labels = new Bundle();
		Map<String,Label> labelMap = getLabels("", api_token);
		
		for( String label : labelMap.keySet()){
			labels.putSerializable(label, labelMap.get(label));
		}
		
		return labels;
	}

	/**
	 * project_id and token are appended without encoding, so both must be URL-safe; the reply is
	 * parsed as a JSON array of items.
	 */
	public static List<Item> getUncompletedItems(String projectId, String api_token) throws AndroidException {
		String url = "https://todoist.com/API/getUncompletedItems?project_id="+projectId+"&token="+api_token;
		
		String jsonString = getHttp(url);
		return Item.parseItemsFromJsonArray(jsonString);
	}

	/**
	 * Same request shape and parsing as getUncompletedItems, against the completed items endpoint.
	 */
	public static List<Item> getCompletedItems(String projectId, String apiToken) throws AndroidException {
		String url = "https://todoist.com/API/getCompletedItems?project_id="+projectId+"&token="+apiToken;
		
		String jsonString = getHttp(url);
		return Item.parseItemsFromJsonArray(jsonString);
	}

	/**
	 * Builds an unchecked item with the given content and priority 0, then sends it through the
	 * private overload and returns the item parsed from the reply.
	 */
	public static Item addItem(String projectId, String api_token, String content) throws AndroidException {
		
	Item item = new Item();
	item.setChecked(false);
	item.setContent(content);
	item.setPriority(0);

	return addItem(projectId, api_token, item);
	}

	/**
	 * Content is URL-encoded, and the labels are wrapped in brackets by formatLabelForUpdate to
	 * make JSON array text, then encoded as a whole.
	 */
	private static Item addItem(String currentProjectId, String apiToken, Item item) throws AndroidException {
		String url = "https://todoist.com/API/addItem?project_id="+currentProjectId+"&token="+apiToken
		+"&content="+URLEncoder.encode(item.getContent())+"&priority="+item.getPriority()
		+"&labels="+URLEncoder.encode("["+formatLabelForUpdate(item.getLabels())+"]");

		String jsonString = getHttp(url);
		return Item.parseItemFromJsonObject(jsonString);
	}



	/**
	 * Joins the labels as comma separated quoted strings, for use inside a JSON array that the
	 * caller encodes for the URL.
	 */
	private static String formatLabelForUpdate(String labels[]){
		// A null array yields an empty string, so the caller sends []; for {"a","b"} the loop
		// gives "a","b", with a comma before every element but the first.
		if (labels != null){
			StringBuffer sb = new StringBuffer(100);
			for( int i= 0; i < labels.length; i+=1){
				if (i > 0){
					sb.append(",");
				}				
				sb.append("\""+labels[i]+"\"");
			}
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Wraps one item in a list for the batch call and returns element 0 of the reply; an empty
	 * reply array throws IndexOutOfBoundsException rather than AndroidException.
	 */
	public static Item updateRecurringDate(Item item, String api_token) throws AndroidException {
		List<Item> list = new ArrayList<Item>();
		list.add(item);
		return updateRecurringDates(list, api_token).get(0);
	}

	
	/**
	 * Sends the ids of the items as a JSON array and returns the updated items.
	 */
	private static List<Item> updateRecurringDates(List<Item> items, String api_token) throws AndroidException{
		// ids.toString() gives the ids as JSON array text, which is URL-encoded whole for the ids
		// parameter.
		JSONArray ids = new JSONArray();
		for( Item item : items){
			ids.put(item.getId());
		}
		
		String url = "https://todoist.com/API/updateRecurringDate?ids="+URLEncoder.encode(ids.toString())+"&token="+api_token;
		
		String jsonString = getHttp(url);
		
		return Item.parseItemsFromJsonArray(jsonString);		
	}


	
		
	/**
	 * Completes all given items in one request with the ids as an encoded JSON array; the reply is
	 * ignored, and an empty list sends [].
	 */
	public static void completeItems(List<Item> items, String api_token) throws AndroidException {
		JSONArray ids = new JSONArray();
		for( Item item : items){
			ids.put(item.getId());
		}
	
		String url = "https://todoist.com/API/completeItems?ids="+URLEncoder.encode(ids.toString())+"&token="+api_token;
		
		getHttp(url);
	}

	/**
	 * Mirror of completeItems against the uncomplete endpoint.
	 */
	public static void uncompleteItems(List<Item> items, String api_token) throws AndroidException {
		JSONArray ids = new JSONArray();
		for( Item item : items){
			ids.put(item.getId());
		}

		String url = "https://todoist.com/API/uncompleteItems?ids="+URLEncoder.encode(ids.toString())+"&token="+api_token;

		getHttp(url);
	}

	/**
	 * Single-id form: the brackets and the id go into the URL as they are, while the list form
	 * encodes its JSON array.
	 */
	public static void completeItem(String itemId, String api_token) throws AndroidException {
		String url = "https://todoist.com/API/completeItems?ids=["+itemId+"]&token="+api_token;

		getHttp(url);
	}	

	public static void uncompleteItem(String itemId, String api_token) throws AndroidException {
		String url = "https://todoist.com/API/uncompleteItems?ids=["+itemId+"]&token="+api_token;

		getHttp(url);
	}	
	
	/**
	 * Deletes one item, with the bracketed id written into the URL unencoded.
	 */
	public static void deleteItem(String itemId, String api_token) throws AndroidException {
	
		String url = "https://todoist.com/API/deleteItems?ids=["+itemId+"]&token="+api_token;
	getHttp(url);
	}

	/**
	 * Joins the ids with commas by hand, so ids 5 and 9 give [5,9], sent unencoded; an empty list
	 * sends [].
	 */
	public static void deleteItems(List<Item> items, String api_token) throws AndroidException {
		StringBuffer ids = new StringBuffer();
		
		for( Item item : items){
			if (ids.length() > 0){
				ids.append(",");
			}
			ids.append(item.getId());
		}

		String url = "https://todoist.com/API/deleteItems?ids=["+ids.toString()+"]&token="+api_token;
		getHttp(url);
	}	
	
	/**
	 * Sends content, priority, indent, labels and date string in one request and returns a new
	 * Item parsed from the reply. Content and date string must not be null because
	 * URLEncoder.encode is called on them.
	 */
	public static Item updateItem(String api_token, Item item) throws AndroidException {

		String url = "https://todoist.com/API/updateItem?id="+item.getId()+"&token="+api_token
		+"&content="+URLEncoder.encode(item.getContent())+"&priority="+item.getPriority()
		+"&indent="+item.getIndent()+"&labels="+URLEncoder.encode("["+formatLabelForUpdate(item.getLabels())+"]")
		+"&date_string="+URLEncoder.encode(item.getDateString());
		String jsonString = getHttp(url);
	
		return Item.parseItemFromJsonObject(jsonString);
	}

	
	
	/**
	 * The brackets are added here and left unencoded, while the caller's text between them is
	 * encoded; that text is also written to the log at info level.
	 */
	public static List<Query> query(String api_token, String queries) throws AndroidException {
		String url = "https://todoist.com/API/query?queries=["+URLEncoder.encode(queries)+"]&token="+api_token;
		Log.i("TodoistDroid", "queries="+queries);
		String jsonString = getHttp(url);

		return Query.parseQueryFromJsonArray(jsonString);
	}
	
	
	/**
	 * Performs one GET and returns the whole body as text, or null when the response has no
	 * entity. Any status other than 200 throws with the reason phrase, and every exception raised
	 * along the way is wrapped in AndroidException.
	 */
	private static String getHttp(String url) throws AndroidException {
		// The system property todoist.api, when set, is a base URL that takes the place of the API's prefix.
		String api = System.getProperty("todoist.api");
		// With the property set to base B, a URL ending in /API/login?x=1 becomes B followed by
		// login?x=1; the + 5 skips the five characters of /API/.
		if (api != null) url = api + url.substring(url.indexOf("/API/") + 5);
		
		HttpParams httpParams = new BasicHttpParams();
		// Only the connection timeout is set here.
		final int connection_timeout = 10000; // ten seconds
        HttpConnectionParams.setConnectionTimeout(httpParams, connection_timeout);

		// A new client is built for each request, so no connection or cookie state carries over
		// between calls.
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		try {
			HttpGet httpget = new HttpGet(url);
			
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();

			String result = null;
			// The status is checked before the body is read, so an error page is never returned as
			// a result.
			if (response.getStatusLine().getStatusCode() != 200){
				throw new AndroidException(response.getStatusLine().getReasonPhrase());				
			}
			if (entity != null) {
				InputStream instream = entity.getContent();
				result = getText(instream);
				instream.close();
			}
			return result;
		} catch (ClientProtocolException e) {
			throw new AndroidException(e);
		} catch ( SocketTimeoutException e){
			throw new AndroidException(e);			
		} catch (IOException e) {
			throw new AndroidException(e);
		} catch ( IllegalArgumentException e ){
			throw new AndroidException(e);
		} catch ( Exception e ){
			throw new AndroidException(e);
		}
	}
	
	  
	/**
	 * Reads line by line with the platform default charset and appends \n after every line, so
	 * non-empty text always ends in a newline and CRLF endings become \n; the callers' startsWith
	 * checks look only at the front and are unaffected.
	 */
	private static String getText(InputStream in) throws IOException {
		
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		
		String line = "";
		StringBuilder stringBuilder = new StringBuilder();
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line+"\n");
		}
		
		return stringBuilder.toString();
	} 

	/**
	 * Returns the shared names array itself; positions match startPageTags.
	 */
	public static String[] getStartPageNames() {
		return startPageNames;
	}
	
	/**
	 * index must be 0 to 3, the range of startPageTags.
	 */
	public static String getStartPageTag(int index) {
		return startPageTags[index];
	}
	
	/**
	 * Reverse of getStartPageTag by exact string match: a null, unknown or differently spaced tag
	 * such as "today,overdue" falls back to 0, the blank page.
	 */
	public static int getStartPageIndex(String startPageTag) {
		for (int i = 0; i < startPageTags.length; i++){
			if (startPageTags[i].equals(startPageTag)){
				return i;
			}
		}
		
		return 0;
	}
}
