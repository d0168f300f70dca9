package com.beltenor.todoistdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ItemTest extends AppTest {

	/** From the start, opens the project's task list once its labels have loaded. */
	private ItemListActivity open() {
		ProjectListActivity projects = start();
		// Rows show label names only after the project list has loaded its labels, so the task
		// list is opened only once that private field is set.
		waitFor(() -> ReflectionHelpers.getField(projects, "labels") != null);
		return openTasks(projects);
	}

	private static ListView list(ItemListActivity items) {
		return (ListView) items.findViewById(R.id.ItemListView);
	}

	/**
	 * Reads the adapter's order, which includes rows scrolled off the screen, unlike row.
	 */
	private static List<String> contents(ListView list) {
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			contents.add(((Item) list.getAdapter().getItem(i)).getContent());
		}
		return contents;
	}

	/**
	 * Lists the contents on the server, completed or open, to check that a change in the app
	 * reached it.
	 */
	private List<String> open(boolean completed) throws Exception {
		List<String> contents = new ArrayList<String>();
		for (Item item : completed ? Todoist.getCompletedItems(project.getId(), login.api_token)
				: Todoist.getUncompletedItems(project.getId(), login.api_token)) {
			contents.add(item.getContent());
		}
		return contents;
	}

	@Test
	public void openShowsFormattedTasksWithDatesLabelsAndRecurringMark() throws Exception {
		accountWithProject();
		// The label token is dropped from the shown content and moved to the label view; the %(bi)
		// segment becomes styled text.
		task("Buy %(bi)milk% now @shop", "2027-01-02 at 09:30", 4, 1);
		task("Water plants", "every day", 1, 2);
		// Completing this task through the API puts it in the history list, which the count at the
		// end of the test expects to hold one row.
		Item done = task("Old task", "", 1, 1);
		Todoist.completeItem(done.getId(), login.api_token);
		ItemListActivity items = open();
		ListView list = list(items);
		assertEquals(2, list.getAdapter().getCount());

		View first = row(list, 0);
		TextView content = (TextView) first.findViewById(R.id.content);
		assertEquals("Buy milk now", content.getText().toString());
		// Characters 4 to 8 are "milk" in "Buy milk now", and the bi segment gives it two
		// StyleSpans whose styles combine to BOLD_ITALIC.
		StyleSpan[] styles = ((Spanned) content.getText()).getSpans(4, 8, StyleSpan.class);
		assertEquals(2, styles.length);
		assertEquals(Color.RED, content.getCurrentTextColor());
		assertEquals("02 Jan, 2027 at 09:30", text(first, R.id.datestring));
		assertEquals(Color.YELLOW, ((TextView) first.findViewById(R.id.datestring)).getCurrentTextColor());
		assertEquals("shop ", text(first, R.id.LabelTextView));
		assertEquals(View.GONE, first.findViewById(R.id.RecurringImageView).getVisibility());

		View second = row(list, 1);
		assertEquals(View.VISIBLE, second.findViewById(R.id.RecurringImageView).getVisibility());
		// A priority-1 task keeps the plain text colour of the default dark theme.
		assertEquals(Color.WHITE, ((TextView) second.findViewById(R.id.content)).getCurrentTextColor());
		assertEquals(View.GONE, second.findViewById(R.id.LabelTextView).getVisibility());
		assertEquals(1, ((ListView) items.findViewById(R.id.HistoryListView)).getAdapter().getCount());
		assertEquals(Typeface.BOLD_ITALIC, styles[0].getStyle() | styles[1].getStyle());
	}

	@Test
	public void twoStyledSegmentsHighlightsAndLinksEachKeepTheirOwnText() throws Exception {
		accountWithProject();
		// Repeated segments of each kind must not merge, so each highlight and each link keeps its
		// own text and URL.
		task("%(b)Buy% %(i)fresh% %(bu)milk% %(bu)eggs% %(hl)ham% %(hl)jam% at \"one\":(http://a.org) \"two\":(http://b.org)", "", 1, 1);
		TextView content = (TextView) row(list(open()), 0).findViewById(R.id.content);
		Spanned text = (Spanned) content.getText();
		assertEquals("Buy fresh milk eggs ham jam at one two", text.toString());
		// In "Buy fresh milk", the range 0 to 9 covers "Buy" and "fresh" but not "milk", which
		// starts at 10, so only the b and i spans count.
		assertEquals(2, text.getSpans(0, 9, StyleSpan.class).length);
		assertEquals(2, text.getSpans(0, text.length(), UnderlineSpan.class).length);
		BackgroundColorSpan[] highlights = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		assertEquals(2, highlights.length);
		assertEquals("jam", text.subSequence(text.getSpanStart(highlights[1]), text.getSpanEnd(highlights[1])).toString());
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertEquals("two", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
		assertEquals("http://b.org", links[1].getURL());
	}

	@Test
	public void dueDatesAreReadWhateverTheDeviceLanguage() throws Exception {
		accountWithProject();
		task("Meeting", "2027-01-02 at 09:30", 1, 1);
		// The due date is stored in a fixed format, and the German locale changes only the month
		// name in the output, which gains a dot.
		Locale.setDefault(Locale.GERMANY);
		assertEquals("02 Jan., 2027 at 09:30", text(row(list(open()), 0), R.id.datestring));
	}

	@Test
	public void addTaskFromTheFieldAndNothingWhenEmptyWithItsNewLabelByName() throws Exception {
		accountWithProject();
		ProjectListActivity projects = start();
		ItemListActivity items = openTasks(projects);
		// The first click, with the field still empty, adds nothing, as the single row checked
		// below shows.
		click(items, R.id.AddItemButton);
		// "@phone" is a label the account does not have yet, and the row shows its name once it
		// has been created.
		type(items, R.id.AddItemEditText, "Call Bob @phone");
		click(items, R.id.AddItemButton);
		waitFor(() -> list(items).getAdapter().getCount() > 0);
		assertEquals(List.of("Call Bob"), contents(list(items)));
		assertEquals(List.of("Call Bob"), open(false));
		assertEquals("", text(items.getWindow().getDecorView(), R.id.AddItemEditText));
		waitFor(() -> text(row(list(items), 0), R.id.LabelTextView).equals("phone "));

		items.onBackPressed();
		giveResult(items, projects);
		// Lets a second of real time pass before the list is opened again.
		long later = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > later);
		ItemListActivity again = openTasks(projects);
		assertEquals("phone ", text(row(list(again), 0), R.id.LabelTextView));

		// With the server unreachable, the add fails with a toast, the typed text stays in the
		// field, and the list keeps its one row.
		offline();
		type(again, R.id.AddItemEditText, "Pay rent");
		click(again, R.id.AddItemButton);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Pay rent", text(again.getWindow().getDecorView(), R.id.AddItemEditText));
		assertEquals(1, list(again).getAdapter().getCount());
	}

	@Test
	public void completeMovesTheTaskAndOnlyItsSubTasksToHistoryAndBack() throws Exception {
		accountWithProject();
		task("A", "", 1, 1);
		task("A1", "", 1, 2);
		task("A2", "", 1, 3);
		task("B", "", 1, 1);
		task("B1", "", 1, 2);
		ItemListActivity items = open();
		// Indents 1, 2, 3, 1, 2 make A1 and A2 sub-tasks of A, so ticking A takes those two along
		// but leaves B and its sub-task.
		ListView list = list(items);
		((CheckBox) row(list, 0).findViewById(R.id.ischecked)).setChecked(true);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("B", "B1"), contents(list));
		assertEquals(List.of("B", "B1"), open(false));

		menu(items, "Show History");
		ListView history = (ListView) items.findViewById(R.id.HistoryListView);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(List.of("A", "A1", "A2"), contents(history));
		// Row 1 of the history is A1, and it shows as ticked.
		CheckBox subTask = (CheckBox) row(history, 1).findViewById(R.id.ischecked);
		assertTrue(subTask.isChecked());
		// Unticking a sub-task brings back it and its own deeper sub-task A2, appended after the
		// open tasks, while A stays in history.
		subTask.setChecked(false);
		waitFor(() -> history.getAdapter().getCount() == 1);
		assertEquals(List.of("B", "B1", "A1", "A2"), contents(list));
		assertTrue(open(false).contains("A1"));
		((CheckBox) row(history, 0).findViewById(R.id.ischecked)).setChecked(false);
		waitFor(() -> history.getAdapter().getCount() == 0);
		assertEquals(List.of("B", "B1", "A1", "A2", "A"), contents(list));
		assertEquals(5, open(false).size());
	}

	@Test
	public void tickingARecurringTaskMovesItsDateOnAndKeepsItOpen() throws Exception {
		accountWithProject();
		task("Water plants", "every day at 08:00", 1, 1);
		ItemListActivity items = open();
		ListView list = list(items);
		((CheckBox) row(list, 0).findViewById(R.id.ischecked)).setChecked(true);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		String expected = new SimpleDateFormat("dd MMM, yyyy").format(tomorrow.getTime()) + " at 08:00";
		waitFor(() -> text(row(list, 0), R.id.datestring).equals(expected));
		assertFalse(((CheckBox) row(list, 0).findViewById(R.id.ischecked)).isChecked());
		assertEquals(List.of("Water plants"), open(false));
	}

	@Test
	public void editTaskShowsTheChangeAndNewLabelsByName() throws Exception {
		accountWithProject();
		task("Buy milk @shop @urgent", "", 1, 1);
		ItemListActivity items = open();
		ListView list = list(items);
		list.performItemClick(row(list, 0), 0, 0);
		ItemEditActivity edit = next(items, ItemEditActivity.class);
		// The edit form shows the content with its label tokens, although the list row hides them.
		assertEquals("Buy milk @shop @urgent", text(edit.getWindow().getDecorView(), R.id.ContentEditText));
		type(edit, R.id.ContentEditText, "Buy oat milk @shop @urgent @dairy");
		((Spinner) edit.findViewById(R.id.PrioritySpinner)).setSelection(3);
		// Position 3 of the priority spinner gives the same red text as the priority-4 task in the
		// first test.
		type(edit, R.id.DueDateEditText, "2027-03-04");
		click(edit, R.id.SaveItemButton);
		waitFor(edit::isFinishing);
		giveResult(edit, items);
		// Label names are joined with a comma and end with a space, and the new "dairy" label
		// shows once it exists.
		waitFor(() -> text(row(list, 0), R.id.LabelTextView).equals("shop, urgent, dairy "));
		View first = row(list, 0);
		assertEquals("Buy oat milk", text(first, R.id.content));
		assertEquals(Color.RED, ((TextView) first.findViewById(R.id.content)).getCurrentTextColor());
		assertEquals("04 Mar, 2027", text(first, R.id.datestring));

		contextMenu(list, 0, "Edit");
		ItemEditActivity again = next(items, ItemEditActivity.class);
		// Cancel returns a result that leaves the row as it was.
		click(again, R.id.CancelItemButton);
		giveResult(again, items);
		assertEquals("Buy oat milk", text(row(list, 0), R.id.content));
	}

	@Test
	public void deleteTaskAsksFirst() throws Exception {
		accountWithProject();
		task("Old", "", 1, 1);
		task("Keep", "", 1, 1);
		ItemListActivity items = open();
		ListView list = list(items);
		contextMenu(list, 0, "Delete");
		// Declining the confirm dialog leaves both tasks in place.
		confirm(false);
		assertEquals(2, list.getAdapter().getCount());
		contextMenu(list, 0, "Delete");
		confirm(true);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("Keep"), open(false));

		offline();
		contextMenu(list, 0, "Delete");
		confirm(true);
		// An offline delete shows a toast and keeps the row.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(List.of("Keep"), contents(list));
		// The API address is restored first, because open(false) calls the server through that
		// property.
		online();
		assertEquals(List.of("Keep"), open(false));
	}

	@Test
	public void aFailedLoadShowsItsMessageAndTheMenuStillOpens() throws Exception {
		accountWithProject();
		ProjectListActivity projects = start();
		// Going offline after the project list has loaded makes only the task list's load fail.
		offline();
		ExpandableListView list = (ExpandableListView) projects.findViewById(R.id.ProjectExpandableListView);
		list.performItemClick(row(list, 0), 0, 0);
		ItemListActivity items = next(projects, ItemListActivity.class);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		RoboMenu menu = new RoboMenu(items);
		items.onCreateOptionsMenu(menu);
		// With no data loaded, the history entry is disabled in a menu built after the failure.
		assertFalse(menu.findMenuItem("Show History").isEnabled());
	}

	@Test
	public void sortByDateFollowsTheSortOrderAndByPriorityPutsTheHighestFirst() throws Exception {
		accountWithProject();
		task("Third", "2027-01-03", 2, 1);
		task("Someday", "", 1, 1);
		task("First", "2027-01-01", 1, 1);
		task("Second", "2027-01-02", 4, 1);
		ItemListActivity items = open();
		// Ascending date order with the undated task last gives First, Second, Third, Someday.
		menu(items, "Sort by date");
		// a task with no date goes after the dated ones
		assertEquals(List.of("First", "Second", "Third", "Someday"), contents(list(items)));
		assertEquals("First", text(row(list(items), 0), R.id.content));
		// Highest priority first: Second (4), Third (2), then the two priority-1 tasks in their
		// previous order.
		menu(items, "Sort by priority");
		assertEquals(List.of("Second", "Third", "First", "Someday"), contents(list(items)));

		// The activity's own login decides the date direction, so changing it through reflection
		// reverses the dated tasks while the undated one stays last.
		ReflectionHelpers.<Login>getField(items, "login").sort_order = Todoist.SORT_ORDER_OLDEST_DATES_LAST;
		menu(items, "Sort by date");
		assertEquals(List.of("Third", "Second", "First", "Someday"), contents(list(items)));
	}

	@Test
	public void historyTogglesAndDeleteHistoryClearsItEverywhere() throws Exception {
		accountWithProject();
		task("Open", "", 1, 1);
		Todoist.completeItem(task("Done", "", 1, 1).getId(), login.api_token);
		ItemListActivity items = open();
		View header = items.findViewById(R.id.HistoryTextViewHeader);
		// Showing history hides the task list, shows the history header, and renames the entry in
		// the same menu.
		RoboMenu menu = menu(items, "Show History");
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.GONE, list(items).getVisibility());
		assertEquals("Hide History", menu.findMenuItem("Hide History").getTitle());
		items.onOptionsItemSelected(menu.findMenuItem("Hide History"));
		assertEquals(View.GONE, header.getVisibility());
		assertEquals(View.VISIBLE, list(items).getVisibility());

		RoboMenu second = menu(items, "Delete history");
		confirm(true);
		// Both history entries turn disabled only after the background delete has finished.
		waitFor(() -> !second.findMenuItem("Delete history").isEnabled());
		assertFalse(second.findMenuItem("Show History").isEnabled());
		assertEquals(0, ((ListView) items.findViewById(R.id.HistoryListView)).getAdapter().getCount());
		assertTrue(open(true).isEmpty());
		assertEquals(List.of("Open"), open(false));
	}

	@Test
	public void dateAndTextHelpOpenFromTheEditScreen() throws Exception {
		accountWithProject();
		task("Task", "", 1, 1);
		ItemListActivity items = open();
		list(items).performItemClick(row(list(items), 0), 0, 0);
		ItemEditActivity edit = next(items, ItemEditActivity.class);
		menu(edit, "Date help");
		HelpActivity dates = next(edit, HelpActivity.class);
		// Each help entry opens HelpActivity with a different page, told apart by a heading in its
		// loaded HTML.
		assertTrue(shadowOf((WebView) dates.findViewById(R.id.webview)).getLastLoadData().data.contains("Due dates"));
		menu(edit, "Text help");
		HelpActivity texts = next(edit, HelpActivity.class);
		assertTrue(shadowOf((WebView) texts.findViewById(R.id.webview)).getLastLoadData().data.contains("Text formatting"));
	}
}
