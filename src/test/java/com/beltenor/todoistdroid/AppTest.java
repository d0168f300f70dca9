package com.beltenor.todoistdroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import api.ApiServer;

/** Runs the app under Robolectric against the API stand-in, as a user moves through it, on a screen that holds the rows the tests use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h640dp")
public abstract class AppTest {
	static final String EMAIL = "ann@example.org";
	static final String PASSWORD = "secret";

	ApiServer server;
	Login login;
	Project project;

	@Before
	public void startServer() throws Exception {
		// the device is in the zone of the test accounts, so that both agree on what today is
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		server = new ApiServer();
		System.setProperty("todoist.api", server.baseUrl());
	}

	@After
	public void stopServer() {
		System.clearProperty("todoist.api");
		server.stop();
	}

	/** Points the app at a port where nothing answers, as when the network is down. */
	static void offline() throws Exception {
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			System.setProperty("todoist.api", "http://127.0.0.1:" + closed.getLocalPort() + "/API/");
		}
	}

	void online() {
		System.setProperty("todoist.api", server.baseUrl());
	}

	/** Holds back the background work of the AsyncTasks started from now on until the test runs it. */
	static PausedExecutorService holdBackground() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** Runs the main looper until the condition holds, for background tasks to post back. */
	static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!holds(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean holds(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			return false;
		}
	}

	static Login account() throws Exception {
		return Todoist.register(EMAIL, "Ann", PASSWORD, "UTC");
	}

	Project project(String name, int color, int indent) throws Exception {
		Project project = new Project();
		project.setName(name);
		project.setColorIndex(color);
		project.setIndent(indent);
		return Todoist.addProject(login.api_token, project);
	}

	void accountWithProject() throws Exception {
		login = account();
		project = project("Home", 0, 1);
	}

	/** Adds a task to the project through the app's own calls, with its date string, priority and indent. */
	Item task(String content, String dateString, int priority, int indent) throws Exception {
		Item item = Todoist.addItem(project.getId(), login.api_token, content);
		item.setContent(content);
		item.setDateString(dateString);
		item.setPriority(priority);
		item.setIndent(indent);
		return Todoist.updateItem(login.api_token, item);
	}

	/** The login screen that the splash opens. */
	static LoginActivity loginScreen(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return next(main, LoginActivity.class);
	}

	/** Starts the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of the finished child back to its parent, as the system does. */
	static void giveResult(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}

	/** Start, log in from LoginActivity (saving the login when asked) and reach the project list. */
	static ProjectListActivity logIn(MainActivity main, boolean save) {
		LoginActivity login = loginScreen(main);
		type(login, R.id.UsernameEditText, EMAIL);
		type(login, R.id.PasswordEditText, PASSWORD);
		((android.widget.CheckBox) login.findViewById(R.id.SaveCheckBox)).setChecked(save);
		click(login, R.id.LoginButton);
		waitFor(login::isFinishing);
		giveResult(login, main);
		ProjectListActivity projects = next(main, ProjectListActivity.class);
		waitFor(() -> ((ExpandableListView) projects.findViewById(R.id.ProjectExpandableListView))
				.getExpandableListAdapter() != null);
		return projects;
	}

	/** Chooses the entry of the activity's options menu, or of one of its submenus, with this title. */
	static RoboMenu menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findMenuItem(title);
		for (int i = 0; item == null && i < menu.size(); i++) {
			if (menu.getItem(i).hasSubMenu()) {
				item = ((RoboMenu) menu.getItem(i).getSubMenu()).findMenuItem(title);
			}
		}
		assertNotNull(title, item);
		activity.onOptionsItemSelected(item);
		return menu;
	}

	/** The row at this flat position, as the activity's window lays the list out on the screen. */
	static View row(AbsListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position + " is not on the screen", row);
		return row;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and chooses the entry of its context menu with this title. */
	static void contextMenu(AbsListView list, int position, String title) {
		list.showContextMenuForChild(row(list, position));
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (entries.getAdapter().getItem(i).toString().equals(title)) {
				entries.performItemClick(null, i, 0);
				return;
			}
		}
		fail(title);
	}

	/** Answers the confirm dialog that is showing. */
	static void confirm(boolean yes) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE
				: DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the first project, which has no sub-projects, and waits for its task list to load. */
	static ItemListActivity openTasks(ProjectListActivity projects) {
		ExpandableListView list = (ExpandableListView) projects.findViewById(R.id.ProjectExpandableListView);
		if (list.isGroupExpanded(0)) {
			list.performItemClick(row(list, 0), 0, 0);
		}
		list.performItemClick(row(list, 0), 0, 0);
		ItemListActivity items = next(projects, ItemListActivity.class);
		waitFor(() -> ((ListView) items.findViewById(R.id.ItemListView)).getAdapter() != null);
		return items;
	}

	static ProjectListActivity start() {
		return logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
	}
}
