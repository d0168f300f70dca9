/*
 * Checks the project list and its add, edit, delete and show-tasks paths against projects seeded
 * through AppTest. The list is an ExpandableListView in which a project with deeper-indented
 * projects after it becomes a group that expands on a tap. A project without sub-projects opens
 * its tasks, with the project id as the PROJECT_ID_EXTRA. Rows are read at flat positions, so
 * expanding a group shifts the positions of the rows below it. Colours are checked through the
 * background of each row's task-count view.
 */
package com.beltenor.todoistdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

public class ProjectTest extends AppTest {

	private ExpandableListView list(ProjectListActivity activity) {
		return (ExpandableListView) activity.findViewById(R.id.ProjectExpandableListView);
	}

	/**
	 * The count view's background is a ColorDrawable whose colour follows the project's colour
	 * index.
	 */
	private static int background(View row) {
		return ((ColorDrawable) row.findViewById(R.id.TaskCount).getBackground()).getColor();
	}

	@Test
	public void listShowsGroupsSubProjectsCountsAndColours() throws Exception {
		// Reports, with indent 2, sits under Work; "*Ideas" and Home are top-level projects after
		// it.
		login = account();
		project("Work", 1, 1);
		Project reports = project("Reports", 4, 2);
		project("*Ideas", 0, 1);
		Project home = project("Home", 2, 1);
		Todoist.addItem(reports.getId(), login.api_token, "Draft");
		Todoist.addItem(reports.getId(), login.api_token, "Send");
		ProjectListActivity activity = start();
		ExpandableListView list = list(activity);

		assertEquals("Work", text(row(list, 0), R.id.ProjectName));
		assertEquals("0", text(row(list, 0), R.id.TaskCount));
		// Colour index 1 shows as #ff8581.
		assertEquals(Color.parseColor("#ff8581"), background(row(list, 0)));
		assertEquals("Ideas", text(row(list, 1), R.id.ProjectName));
		// The "*" is dropped from the name, and the count shows a blank instead of a number.
		assertEquals(" ", text(row(list, 1), R.id.TaskCount));

		// Tapping Work, which has a sub-project, expands it and starts nothing.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("Reports", text(row(list, 1), R.id.ProjectName));
		assertEquals("2", text(row(list, 1), R.id.TaskCount));
		assertEquals(Color.parseColor("#a8c9e5"), background(row(list, 1)));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		// After expansion, flat position 1 is Reports, whose two tasks appear as its count.
		list.performItemClick(row(list, 1), 1, 0);
		assertEquals(reports.getId(), next(activity, ItemListActivity.class).getIntent().getStringExtra(Todoist.PROJECT_ID_EXTRA));

		// With Work expanded, the flat rows are Work, Reports, Ideas, Home, so position 3 is Home.
		list.performItemClick(row(list, 3), 3, 0);
		assertEquals(home.getId(), next(activity, ItemListActivity.class).getIntent().getStringExtra(Todoist.PROJECT_ID_EXTRA));
	}

	@Test
	public void addProjectAppearsWithItsServerIdAndAnEmptyNameIsRefused() throws Exception {
		login = account();
		ProjectListActivity activity = start();
		menu(activity, "Add project");
		ProjectAddActivity add = next(activity, ProjectAddActivity.class);
		// Saving with no name gets the server's error in a toast, and the form stays open.
		click(add, R.id.SaveProjectButton);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ERROR_NAME_IS_EMPTY"));
		assertFalse(add.isFinishing());

		type(add, R.id.ProjectNameEditText, "Garden");
		((Spinner) add.findViewById(R.id.ColorSpinner)).setSelection(3);
		click(add, R.id.SaveProjectButton);
		waitFor(add::isFinishing);
		giveResult(add, activity);
		ExpandableListView list = list(activity);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Garden", text(row(list, 0), R.id.ProjectName));
		assertEquals(Color.parseColor("#faed75"), background(row(list, 0)));
		List<Project> saved = Todoist.getProjects(login.api_token);
		assertEquals(3, saved.get(0).getColorIndex());

		// The context menu's Show tasks opens the project by the id the server gave it.
		contextMenu(list, 0, "Show tasks");
		assertEquals(saved.get(0).getId(), next(activity, ItemListActivity.class).getIntent().getStringExtra(Todoist.PROJECT_ID_EXTRA));
	}

	@Test
	public void editProjectShowsInTheListAndReachesTheServer() throws Exception {
		login = account();
		project("Work", 1, 1);
		ProjectListActivity activity = start();
		ExpandableListView list = list(activity);
		contextMenu(list, 0, "Edit");
		ProjectEditActivity edit = next(activity, ProjectEditActivity.class);
		assertEquals("Work", text(edit.getWindow().getDecorView(), R.id.ProjectNameEditText));
		// The form opens with the project's name and its colour index already selected.
		assertEquals(1, ((Spinner) edit.findViewById(R.id.ColorSpinner)).getSelectedItemPosition());
		type(edit, R.id.ProjectNameEditText, "Office");
		((Spinner) edit.findViewById(R.id.ColorSpinner)).setSelection(5);
		((Spinner) edit.findViewById(R.id.IndentSpinner)).setSelection(1);
		click(edit, R.id.SaveProjectButton);
		// The result is handed back without waiting, so the row changes before the server call
		// ends, and the server is polled afterwards.
		giveResult(edit, activity);
		assertEquals("Office", text(row(list, 0), R.id.ProjectName));
		assertEquals(Color.parseColor("#999999"), background(row(list, 0)));
		waitFor(() -> Todoist.getProjects(login.api_token).get(0).getName().equals("Office"));
		Project saved = Todoist.getProjects(login.api_token).get(0);
		assertEquals(5, saved.getColorIndex());
		assertEquals(2, saved.getIndent());

		// the list is made anew (the screen turned) while the edit is open
		contextMenu(list, 0, "Edit");
		// holdBackground keeps the save request pending while a new ProjectListActivity receives
		// the result, which stands for the list being rebuilt mid-edit. runAll then finishes the
		// request, and the new list must show the new name.
		ProjectEditActivity again = next(activity, ProjectEditActivity.class);
		PausedExecutorService background = holdBackground();
		type(again, R.id.ProjectNameEditText, "Studio");
		click(again, R.id.SaveProjectButton);
		ProjectListActivity recreated = Robolectric.buildActivity(ProjectListActivity.class, activity.getIntent()).setup().get();
		shadowOf(recreated).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		background.runAll();
		assertEquals("Studio", text(row(list(recreated), 0), R.id.ProjectName));
	}

	@Test
	public void deleteProjectAsksFirst() throws Exception {
		login = account();
		project("Work", 1, 1);
		project("Home", 2, 1);
		ProjectListActivity activity = start();
		ExpandableListView list = list(activity);
		contextMenu(list, 0, "Delete");
		// Declining keeps both projects.
		confirm(false);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		contextMenu(list, 0, "Delete");
		confirm(true);
		// Confirming removes the row at once, while the server deletion is awaited afterwards.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Home", text(row(list, 0), R.id.ProjectName));
		waitFor(() -> Todoist.getProjects(login.api_token).size() == 1);
	}

	@Test
	public void showTasksAndBackPutsTheOpenCountOnTheRow() throws Exception {
		login = account();
		Project work = project("Work", 1, 1);
		Todoist.addItem(work.getId(), login.api_token, "Call Bob");
		ProjectListActivity activity = start();
		ExpandableListView list = list(activity);
		contextMenu(list, 0, "Show tasks");
		ItemListActivity items = next(activity, ItemListActivity.class);
		assertNotNull(items);
		waitFor(() -> ((ListView) items.findViewById(R.id.ItemListView)).getAdapter() != null);
		type(items, R.id.AddItemEditText, "Pay rent");
		click(items, R.id.AddItemButton);
		waitFor(() -> ((ListView) items.findViewById(R.id.ItemListView)).getAdapter().getCount() == 2);
		items.onBackPressed();
		giveResult(items, activity);
		// Coming back from the task list updates the row's count to its two open tasks.
		assertEquals("2", text(row(list, 0), R.id.TaskCount));
	}
}
