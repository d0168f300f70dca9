/*
 * Robolectric tests of QueryListActivity, the screen that shows tasks grouped under queries such
 * as Today or Overdue. Tests reach the screen from the project list's menu, from a start page
 * saved in the preferences, or from the main activity, using tasks and accounts set up through the
 * inherited helpers. The query helper opens a menu entry, takes the activity it started and waits
 * until that activity's mQueries is loaded. The groups helper then flattens the loaded queries
 * into strings so that whole groups can be compared in one assertion.
 */
package com.beltenor.todoistdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

public class QueryTest extends AppTest {

	private static ExpandableListView list(QueryListActivity queries) {
		// Waits until the query results have been loaded, so that later reads of mQueries or of
		// the list rows see data rather than an empty screen.
		waitFor(() -> queries.mQueries != null);
		return (ExpandableListView) queries.findViewById(R.id.QueryListView);
	}

	private static List<String> groups(QueryListActivity queries) {
		List<String> names = new ArrayList<String>();
		for (Query query : queries.mQueries) {
			// Everything after the first colon of the name is cut and the colon is kept, so a name
			// such as "Today: <day>" becomes "Today:", while "Overdue" has no colon and stays
			// whole. With items Late and Now this gives "Overdue Late" or "Today: Now", and a
			// group without items stays as just "Today:".
			StringBuilder name = new StringBuilder(query.getName().replaceAll(":.*", ":"));
			for (Item item : query.getItems()) {
				name.append(" ").append(item.getContent());
			}
			names.add(name.toString());
		}
		return names;
	}

	private QueryListActivity query(ProjectListActivity projects, String entry) {
		menu(projects, entry);
		// The activity started from the project list is taken, and the list wait below makes every
		// caller receive a screen whose queries have already arrived.
		QueryListActivity queries = next(projects, QueryListActivity.class);
		list(queries);
		return queries;
	}

	@Test
	public void queriesFromTheProjectListSubmenu() throws Exception {
		accountWithProject();
		task("Late", "2020-01-01", 1, 1);
		task("Now", "today", 1, 1);
		task("Soon", "tomorrow at 10:00", 4, 1);
		task("Someday", "", 4, 1);
		ProjectListActivity projects = start();
		// Late is dated in the past, so it belongs only to Overdue, and Someday has no date, so it
		// never shows in a date group.
		assertEquals(List.of("Today: Now"), groups(query(projects, "Today")));
		assertEquals(List.of("Overdue Late"), groups(query(projects, "Overdue")));
		List<String> week = groups(query(projects, "7 day"));
		// The 7 day entry gives one group per day starting today, and only the first two are
		// checked because this test creates no tasks on later days.
		assertEquals(7, week.size());
		assertEquals(List.of("Today: Now", "Tomorrow: Soon"), week.subList(0, 2));
		assertEquals(List.of("Priority 4 Soon Someday"), groups(query(projects, "Priority 4")));
		// Only the first ten characters, the group title, are compared, so the test does not
		// depend on which priority-1 tasks follow or in what order.
		assertEquals("Priority 1", groups(query(projects, "Priority 1")).get(0).substring(0, 10));

		QueryListActivity today = query(projects, "Today");
		ExpandableListView list = list(today);
		// Clicking the group header expands it, which puts the group's first task at flat position
		// 1 beneath the header at 0.
		list.performItemClick(row(list, 0), 0, 0);
		assertTrue(text(row(list, 0), R.id.ProjectName).startsWith("Today: "));
		assertEquals("Now", text(row(list, 1), R.id.content));
	}

	@Test
	public void startPageSetInPreferencesOpensAtTheNextStart() throws Exception {
		accountWithProject();
		task("Late", "2020-01-01", 1, 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProjectListActivity projects = logIn(main, true);
		menu(projects, "Preferences");
		PreferencesActivity preferences = next(projects, PreferencesActivity.class);
		((android.preference.ListPreference) preferences.findPreference("START_PAGE")).setValue("od, tod, tom");
		preferences.onBackPressed();
		// The new start page must be saved on the server before the second start reads it; "od,
		// tod, tom" then gives the Overdue, Today and Tomorrow groups, the last two with no tasks.
		waitFor(() -> Todoist.login(EMAIL, PASSWORD).start_page.equals("od, tod, tom"));
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The second start opens a query list by itself instead of waiting on the login screen.
		waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
		QueryListActivity queries = next(second, QueryListActivity.class);
		list(queries);
		assertEquals(List.of("Overdue Late", "Today:", "Tomorrow:"), groups(queries));
	}

	@Test
	public void editAndDeleteTasksInTheQueryList() throws Exception {
		accountWithProject();
		task("Milk", "today", 1, 1);
		task("Bread", "today", 1, 1);
		QueryListActivity queries = query(start(), "Today");
		ExpandableListView list = list(queries);
		list.performItemClick(row(list, 0), 0, 0);
		// After the group is expanded, clicking the first task opens the item editor.
		list.performItemClick(row(list, 1), 1, 0);
		ItemEditActivity edit = next(queries, ItemEditActivity.class);
		// The server turns "@dairy" into a label and removes it from the content, so the row shows
		// "Oat milk" and the label appears in a separate view.
		type(edit, R.id.ContentEditText, "Oat milk @dairy");
		click(edit, R.id.SaveItemButton);
		waitFor(edit::isFinishing);
		giveResult(edit, queries);
		assertEquals("Oat milk", text(row(list, 1), R.id.content));
		// The label text is filled in later than the content, hence the wait rather than a direct
		// assertion.
		waitFor(() -> text(row(list, 1), R.id.LabelTextView).equals("dairy "));

		contextMenu(list, 2, "Edit");
		next(queries, ItemEditActivity.class);
		// Declining the confirmation must leave both tasks in the group.
		contextMenu(list, 2, "Delete");
		confirm(false);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		contextMenu(list, 2, "Delete");
		confirm(true);
		// A confirmed delete removes the row only once the server has answered, and the server
		// then holds a single open task.
		waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
		assertEquals(1, Todoist.getUncompletedItems(project.getId(), login.api_token).size());

		offline();
		// With the server unreachable, the delete shows a toast and the row stays in the list.
		contextMenu(list, 1, "Delete");
		confirm(true);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void tickCompletesUntickUncompletesAndRecurringMovesOn() throws Exception {
		accountWithProject();
		task("Milk", "today", 1, 1);
		task("Stretch", "every day at 07:00", 1, 1);
		QueryListActivity queries = query(start(), "Today");
		ExpandableListView list = list(queries);
		list.performItemClick(row(list, 0), 0, 0);
		((CheckBox) row(list, 1).findViewById(R.id.ischecked)).setChecked(true);
		// The strike-through shows at once, while the server's open count drops only after the
		// completion call returns.
		assertTrue(struckThrough(row(list, 1)));
		waitFor(() -> open() == 1);

		String before = text(row(list, 2), R.id.datestring);
		((CheckBox) row(list, 2).findViewById(R.id.ischecked)).setChecked(true);
		// Ticking a task that repeats every day moves its due date on instead of closing it, so
		// its date text changes and the open count stays at 1.
		waitFor(() -> !text(row(list, 2), R.id.datestring).equals(before));
		assertEquals(1, open());
		// the list is drawn again: the completed task keeps its tick and can be unticked
		CheckBox box = (CheckBox) row(list, 1).findViewById(R.id.ischecked);
		assertTrue(box.isChecked());
		assertTrue(struckThrough(row(list, 1)));
		// Unticking clears the strike-through at once and reopens the task on the server, bringing
		// the count back to 2.
		box.setChecked(false);
		assertFalse(struckThrough(row(list, 1)));
		waitFor(() -> open() == 2);
	}

	private static boolean struckThrough(android.view.View row) {
		// The check reads the strike-through paint flag on the task's content text.
		return (((TextView) row.findViewById(R.id.content)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
	}

	private int open() throws Exception {
		// The count is asked of the server directly, for the test project, and does not rely on
		// the screen.
		return Todoist.getUncompletedItems(project.getId(), login.api_token).size();
	}

	@Test
	public void queryListOptions() throws Exception {
		accountWithProject();
		QueryListActivity queries = query(start(), "Today");
		menu(queries, "Project list");
		next(queries, ProjectListActivity.class);
		menu(queries, "Preferences");
		next(queries, PreferencesActivity.class);
		menu(queries, "Help");
		HelpActivity help = next(queries, HelpActivity.class);
		assertTrue(shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadData().data.contains("Project list"));
		menu(queries, "About");
		AboutActivity about = next(queries, AboutActivity.class);
		assertEquals("version:1.0", text(about.getWindow().getDecorView(), R.id.AboutVersionTextView));
		menu(queries, "Logout");
		assertTrue(queries.isFinishing());
	}

	@Test
	public void aQueryChosenBeforeTheProjectsHaveLoadedOpens() throws Exception {
		accountWithProject();
		task("Milk", "today", 1, 1);
		QueryListActivity today = query(start(), "Today");
		// Background work is held in Robolectric's paused executor, so "Today" is chosen while the
		// project list is still loading, and runAll then lets the held work finish.
		PausedExecutorService background = holdBackground();
		menu(today, "Project list");
		ProjectListActivity projects = next(today, ProjectListActivity.class);
		menu(projects, "Today");
		QueryListActivity queries = next(projects, QueryListActivity.class);
		background.runAll();
		list(queries);
		assertEquals(List.of("Today: Milk"), groups(queries));
	}

	@Test
	public void logoutFromAQueryListOpenedFromTheProjectList() throws Exception {
		account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProjectListActivity projects = logIn(main, true);
		QueryListActivity queries = query(projects, "Overdue");
		menu(queries, "Logout");
		// The logout result is passed back through each screen in turn, until the main activity
		// finishes and the saved email is emptied.
		giveResult(queries, projects);
		giveResult(projects, main);
		assertTrue(main.isFinishing());
		assertEquals("", main.getPreferences(0).getString(MainActivity.EMAIL, null));
	}

	@Test
	public void logoutFromAProjectListOpenedFromTheQueryList() throws Exception {
		login = account();
		// With "tod" saved as the start page, the later MainActivity opens the Today query list
		// directly, so the project list here is reached from the query list.
		login.start_page = "tod";
		Todoist.updateUser(login);
		logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		QueryListActivity queries = next(main, QueryListActivity.class);
		menu(queries, "Project list");
		ProjectListActivity projects = next(queries, ProjectListActivity.class);
		menu(projects, "Logout");
		giveResult(projects, queries);
		giveResult(queries, main);
		assertTrue(main.isFinishing());
		assertEquals("", main.getPreferences(0).getString(MainActivity.EMAIL, null));
	}
}
