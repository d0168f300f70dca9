// Stand-in for the hosted task-list API, which cannot be reached here. A small working server on
// this machine: it keeps accounts, projects, tasks and labels in memory and answers each call that
// Todoist.java makes, in the shapes its parsers read. Todoist.getHttp reaches it when the system
// property todoist.api holds baseUrl().
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	/**
	 * Only these seven zones are known, and any other name given at registration or update becomes
	 * UTC, whereas the hosted service accepts every zone in its own much longer list.
	 */
	private static final String[] ZONES = { "UTC", "Europe/London", "Europe/Berlin", "America/New_York",
			"America/Los_Angeles", "Asia/Tokyo", "Australia/Sydney" };
	private static final DateTimeFormatter DUE = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
	private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
	/**
	 * Only "every/ev day|week", "today/tod", "tomorrow/tom" or a yyyy-MM-dd date are read, each
	 * with an optional "at H:MM", and any other phrase leaves the task with no due date; the
	 * hosted service understands many more date phrases.
	 */
	private static final Pattern DATE = Pattern.compile(
			"(?:(every|ev) +(day|week)|(today|tod)|(tomorrow|tom)|(\\d{4}-\\d{2}-\\d{2}))(?: +at +(\\d{1,2}):(\\d{2}))?");
	private static final Pattern LABEL = Pattern.compile("(^|\\s)@(\\S+)");
	private static final Pattern DAYS = Pattern.compile("(\\d+) +days?");

	static class User {
		String id, email, fullName, password, timezone, token, startPage = "_blank";
		int dateFormat, timeFormat, sortOrder;
	}

	static class Project {
		String id, userId, name;
		int color, indent;
	}

	static class Task {
		String id, projectId, content, dateString = "";
		Instant due;
		int checked, priority, indent = 1;
		List<String> labels = new ArrayList<String>();
	}

	private final HttpServer server;
	private int nextId = 1;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<Project> projects = new ArrayList<Project>();
	private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
	// label name -> label, per user id
	private final Map<String, Map<String, JSONObject>> labels = new HashMap<String, Map<String, JSONObject>>();

	public ApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/API/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/API/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/API/".length());
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		String answer;
		int status = 200;
		try {
			answer = answer(call, params);
		} catch (JSONException | RuntimeException e) {
			answer = "\"ERROR_BAD_REQUEST\"";
		}
		if (answer == null) {
			status = 404;
			answer = "\"ERROR_UNKNOWN_CALL\"";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String answer(String call, Map<String, String> p) throws JSONException {
		if (call.equals("getTimezones")) {
			JSONArray zones = new JSONArray();
			for (String zone : ZONES) {
				zones.put(new JSONArray().put(zone).put(offset(zone)));
			}
			return zones.toString();
		} else if (call.equals("login")) {
			User user = byEmail(p.get("email"));
			if (user == null || !user.password.equals(p.get("password"))) {
				return "\"LOGIN_ERROR\"";
			}
			return userJson(user);
		} else if (call.equals("register")) {
			String email = p.getOrDefault("email", "");
			if (!email.contains("@")) {
				return "\"ERROR_EMAIL_INVALID\"";
			} else if (byEmail(email) != null) {
				return "\"ALREADY_REGISTERED\"";
			} else if (p.getOrDefault("password", "").isEmpty()) {
				return "\"ERROR_PASSWORD_EMPTY\"";
			}
			User user = new User();
			user.id = newId();
			user.email = email;
			user.fullName = p.getOrDefault("full_name", "");
			user.password = p.get("password");
			user.timezone = zone(p.get("timezone"));
			user.token = UUID.randomUUID().toString().replace("-", "");
			users.put(user.id, user);
			return userJson(user);
		}
		User user = null;
		for (User u : users.values()) {
			if (u.token.equals(p.get("token"))) {
				user = u;
			}
		}
		if (user == null) {
			return "\"ERROR_TOKEN_INVALID\"";
		}
		if (call.equals("updateUser")) {
			if (p.containsKey("email")) {
				User other = byEmail(p.get("email"));
				if (other != null && other != user) {
					return "\"ERROR_EMAIL_FOUND\"";
				}
				user.email = p.get("email");
			}
			user.fullName = p.getOrDefault("full_name", user.fullName);
			user.password = p.getOrDefault("password", user.password);
			user.timezone = p.containsKey("timezone") ? zone(p.get("timezone")) : user.timezone;
			user.startPage = p.getOrDefault("start_page", user.startPage);
			user.dateFormat = Integer.parseInt(p.getOrDefault("date_format", "" + user.dateFormat));
			user.timeFormat = Integer.parseInt(p.getOrDefault("time_format", "" + user.timeFormat));
			user.sortOrder = Integer.parseInt(p.getOrDefault("sort_order", "" + user.sortOrder));
			return userJson(user);
		} else if (call.equals("getProjects")) {
			JSONArray result = new JSONArray();
			for (Project project : projects) {
				if (project.userId.equals(user.id)) {
					result.put(projectJson(project));
				}
			}
			return result.toString();
		} else if (call.equals("addProject")) {
			if (p.getOrDefault("name", "").trim().isEmpty()) {
				return "\"ERROR_NAME_IS_EMPTY\"";
			}
			Project project = new Project();
			project.id = newId();
			project.userId = user.id;
			project.name = p.get("name");
			project.color = Integer.parseInt(p.getOrDefault("color", "0"));
			project.indent = Integer.parseInt(p.getOrDefault("indent", "1"));
			projects.add(project);
			return projectJson(project).toString();
		} else if (call.equals("updateProject") || call.equals("deleteProject")) {
			Project project = project(user, p.get("project_id"));
			if (project == null) {
				return "\"ERROR_PROJECT_NOT_FOUND\"";
			}
			if (call.equals("deleteProject")) {
				projects.remove(project);
				tasks.values().removeIf(task -> task.projectId.equals(project.id));
				return "\"ok\"";
			}
			project.name = p.getOrDefault("name", project.name);
			project.color = Integer.parseInt(p.getOrDefault("color", "" + project.color));
			project.indent = Integer.parseInt(p.getOrDefault("indent", "" + project.indent));
			return projectJson(project).toString();
		} else if (call.equals("getLabels")) {
			JSONObject result = new JSONObject();
			for (JSONObject label : labelsOf(user).values()) {
				result.put(label.getString("name"), label);
			}
			return result.toString();
		} else if (call.equals("getUncompletedItems") || call.equals("getCompletedItems")) {
			int checked = call.equals("getCompletedItems") ? 1 : 0;
			JSONArray result = new JSONArray();
			for (Task task : tasks.values()) {
				if (task.projectId.equals(p.get("project_id")) && task.checked == checked
						&& project(user, task.projectId) != null) {
					result.put(taskJson(user, task));
				}
			}
			return result.toString();
		} else if (call.equals("addItem")) {
			if (project(user, p.get("project_id")) == null) {
				return "\"ERROR_PROJECT_NOT_FOUND\"";
			}
			Task task = new Task();
			task.id = newId();
			task.projectId = p.get("project_id");
			task.priority = Math.max(1, Integer.parseInt(p.getOrDefault("priority", "1")));
			setContent(user, task, p);
			tasks.put(task.id, task);
			return taskJson(user, task).toString();
		} else if (call.equals("updateItem")) {
			Task task = task(user, p.get("id"));
			if (task == null) {
				return "\"ERROR_ITEM_NOT_FOUND\"";
			}
			task.priority = Math.max(1, Integer.parseInt(p.getOrDefault("priority", "" + task.priority)));
			task.indent = Integer.parseInt(p.getOrDefault("indent", "" + task.indent));
			setContent(user, task, p);
			if (p.containsKey("date_string")) {
				setDate(user, task, p.get("date_string"));
			}
			return taskJson(user, task).toString();
		} else if (call.equals("completeItems") || call.equals("uncompleteItems") || call.equals("deleteItems")
				|| call.equals("updateRecurringDate")) {
			JSONArray ids = new JSONArray(p.get("ids"));
			JSONArray result = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				Task task = task(user, ids.getString(i));
				if (task == null) {
					continue;
				} else if (call.equals("deleteItems")) {
					tasks.remove(task.id);
				} else if (call.equals("updateRecurringDate")) {
					// Only daily and weekly repeats move on here, by one day or one week in the
					// user's zone, while the hosted service advances whatever recurrence it has
					// parsed.
					Matcher m = DATE.matcher(task.dateString.trim().toLowerCase());
					if (task.due != null && m.matches() && m.group(2) != null) {
						ZonedDateTime due = task.due.atZone(ZoneId.of(user.timezone));
						task.due = (m.group(2).equals("day") ? due.plusDays(1) : due.plusWeeks(1)).toInstant();
					}
					result.put(taskJson(user, task));
				} else {
					task.checked = call.equals("completeItems") ? 1 : 0;
				}
			}
			return call.equals("updateRecurringDate") ? result.toString() : "\"ok\"";
		} else if (call.equals("query")) {
			return query(user, new JSONArray(p.get("queries"))).toString();
		}
		return null;
	}

	/**
	 * Only overdue/od, p1 to p4, today/tod, tomorrow/tom, "N days" and a yyyy-MM-ddTHH:mm date are
	 * answered, and any other query adds nothing to the result; the hosted service reads a far
	 * richer filter syntax, such as labels and projects.
	 */
	private JSONArray query(User user, JSONArray queries) throws JSONException {
		LocalDate today = LocalDate.now(ZoneId.of(user.timezone));
		JSONArray result = new JSONArray();
		for (int i = 0; i < queries.length(); i++) {
			String q = queries.getString(i).trim().toLowerCase();
			Matcher days = DAYS.matcher(q);
			if (q.equals("overdue") || q.equals("od")) {
				result.put(new JSONObject().put("type", "overdue").put("data", openTasks(user, null, Instant.now(), 0)));
			} else if (q.matches("p[1-4]")) {
				result.put(new JSONObject().put("type", "priority").put("query", q)
						.put("data", openTasks(user, null, null, q.charAt(1) - '0')));
			} else if (q.equals("today") || q.equals("tod")) {
				result.put(dateQuery(user, today));
			} else if (q.equals("tomorrow") || q.equals("tom")) {
				result.put(dateQuery(user, today.plusDays(1)));
			} else if (days.matches()) {
				for (int d = 0; d < Integer.parseInt(days.group(1)); d++) {
					result.put(dateQuery(user, today.plusDays(d)));
				}
			} else if (q.matches("\\d{4}-\\d{2}-\\d{2}t\\d{2}:\\d{2}")) {
				result.put(dateQuery(user, LocalDate.parse(q.substring(0, 10))));
			}
		}
		return result;
	}

	private JSONObject dateQuery(User user, LocalDate day) throws JSONException {
		return new JSONObject().put("type", "date").put("query", day.atStartOfDay().format(QUERY_DATE))
				.put("data", openTasks(user, day, null, 0));
	}

	/** The user's open tasks due on day, due before the time before, or of the priority. */
	private JSONArray openTasks(User user, LocalDate day, Instant before, int priority) throws JSONException {
		JSONArray result = new JSONArray();
		for (Task task : tasks.values()) {
			if (task.checked == 0 && project(user, task.projectId) != null
					&& (day == null || (task.due != null && task.due.atZone(ZoneId.of(user.timezone)).toLocalDate().equals(day)))
					&& (before == null || (task.due != null && task.due.isBefore(before)))
					&& (priority == 0 || task.priority == priority)) {
				result.put(taskJson(user, task));
			}
		}
		return result;
	}

	/** Each "@word" of the content becomes a label of the task and leaves the content. */
	private void setContent(User user, Task task, Map<String, String> p) throws JSONException {
		if (!p.containsKey("content")) {
			return;
		}
		List<String> ids = new ArrayList<String>();
		JSONArray given = new JSONArray(p.getOrDefault("labels", "[]"));
		for (int i = 0; i < given.length(); i++) {
			ids.add(given.getString(i));
		}
		Matcher m = LABEL.matcher(p.get("content"));
		while (m.find()) {
			JSONObject label = labelsOf(user).get(m.group(2));
			if (label == null) {
				label = new JSONObject().put("id", newId()).put("name", m.group(2)).put("color", labelsOf(user).size() % 8);
				labelsOf(user).put(m.group(2), label);
			}
			if (!ids.contains(label.getString("id"))) {
				ids.add(label.getString("id"));
			}
		}
		task.content = m.replaceAll("$1").trim().replaceAll("\\s+", " ");
		task.labels = ids;
	}

	/** Reads the date string in the user's zone and keeps that moment; a string it cannot read leaves no due date. */
	private void setDate(User user, Task task, String dateString) {
		task.dateString = dateString;
		task.due = null;
		Matcher m = DATE.matcher(dateString.trim().toLowerCase());
		if (!m.matches()) {
			return;
		}
		LocalDate day = LocalDate.now(ZoneId.of(user.timezone));
		if (m.group(4) != null) {
			day = day.plusDays(1);
		} else if (m.group(5) != null) {
			day = LocalDate.parse(m.group(5));
		}
		LocalTime time = m.group(6) == null ? LocalTime.of(23, 59, 59)
				: LocalTime.of(Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7)));
		task.due = day.atTime(time).atZone(ZoneId.of(user.timezone)).toInstant();
	}

	private JSONObject taskJson(User user, Task task) throws JSONException {
		JSONArray labelIds = new JSONArray();
		for (String id : task.labels) {
			labelIds.put(id);
		}
		// due_date is sent in UTC; the client adds the user's tz_offset hours
		String due = task.due == null ? "" : task.due.atOffset(ZoneOffset.UTC).format(DUE);
		return new JSONObject().put("id", task.id).put("project_id", task.projectId).put("user_id", user.id)
				.put("content", task.content).put("date_string", task.dateString).put("due_date", due)
				.put("checked", task.checked).put("priority", task.priority).put("indent", task.indent)
				.put("labels", labelIds).put("collapsed", 0);
	}

	private JSONObject projectJson(Project project) throws JSONException {
		int open = 0;
		for (Task task : tasks.values()) {
			if (task.projectId.equals(project.id) && task.checked == 0) {
				open++;
			}
		}
		return new JSONObject().put("id", project.id).put("user_id", project.userId).put("name", project.name)
				.put("color", project.color).put("indent", project.indent).put("cache_count", open)
				.put("collapsed", 0);
	}

	private String userJson(User user) throws JSONException {
		int offset = offset(user.timezone);
		return new JSONObject().put("id", user.id).put("api_token", user.token).put("email", user.email)
				.put("full_name", user.fullName).put("timezone", user.timezone)
				.put("tz_offset", new JSONArray().put(String.format("%+03d:00", offset)).put(offset).put(0).put(0))
				.put("start_page", user.startPage).put("date_format", user.dateFormat)
				.put("time_format", user.timeFormat).put("sort_order", user.sortOrder).toString();
	}

	private static int offset(String zone) {
		return ZoneId.of(zone).getRules().getOffset(Instant.now()).getTotalSeconds() / 3600;
	}

	private static String zone(String name) {
		for (String zone : ZONES) {
			if (zone.equals(name)) {
				return zone;
			}
		}
		return "UTC";
	}

	private Map<String, JSONObject> labelsOf(User user) {
		return labels.computeIfAbsent(user.id, id -> new LinkedHashMap<String, JSONObject>());
	}

	private User byEmail(String email) {
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	private Project project(User user, String id) {
		for (Project project : projects) {
			if (project.id.equals(id) && project.userId.equals(user.id)) {
				return project;
			}
		}
		return null;
	}

	private Task task(User user, String id) {
		Task task = tasks.get(id);
		return task != null && project(user, task.projectId) != null ? task : null;
	}

	private String newId() {
		return "" + nextId++;
	}
}
