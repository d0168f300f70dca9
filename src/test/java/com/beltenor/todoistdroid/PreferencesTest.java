/*
 * Checks the preferences screen that the project list opens from its menu. Changes take effect
 * when the screen is left with back: they are sent to the server and handed back to the project
 * list as a result, and later task rows then show the new date format and theme. A server refusal
 * shows up as a toast instead.
 */
package com.beltenor.todoistdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PreferencesTest extends AppTest {

	/**
	 * Opens the Preferences entry from the given activity's menu and starts the screen it
	 * launched.
	 */
	private static PreferencesActivity preferences(Activity list) {
		menu(list, "Preferences");
		return next(list, PreferencesActivity.class);
	}

	/** Opens the first project's tasks and gives the row of its first task. */
	private static View firstTask(ProjectListActivity projects) {
		return row((ListView) openTasks(projects).findViewById(R.id.ItemListView), 0);
	}

	@Test
	public void backSendsTheChangesAndReturnsTheNewLogin() throws Exception {
		accountWithProject();
		task("Dentist", "2027-01-02", 1, 1);
		ProjectListActivity projects = start();
		PreferencesActivity preferences = preferences(projects);
		ListPreference zones = (ListPreference) preferences.findPreference("TIMEZONE");
		// The zone list loads in the background, so the entries are checked for non-null before
		// the stored value is read.
		waitFor(() -> zones.getEntries() != null);
		assertEquals("UTC", zones.getValue());
		((EditTextPreference) preferences.findPreference("FULL_NAME")).setText("Ann Lee");
		((ListPreference) preferences.findPreference("DATE_FORMAT")).setValue("1");
		zones.setValue("Asia/Tokyo");
		// Leaving with back sends every change in one go, and the server is polled until the new
		// name shows up.
		preferences.onBackPressed();
		giveResult(preferences, projects);
		waitFor(() -> Todoist.login(EMAIL, PASSWORD).full_name.equals("Ann Lee"));
		assertEquals("Asia/Tokyo", Todoist.login(EMAIL, PASSWORD).timezone);
		// Date format "1" turns the row's date into month-first form.
		assertEquals("Jan 02, 2027", text(firstTask(projects), R.id.datestring));
	}

	@Test
	public void anEmailThatAnotherAccountHoldsShowsTheServersError() throws Exception {
		// A second account already holds the address that this user tries to take.
		Todoist.register("bob@example.org", "Bob", "pw", "UTC");
		account();
		ProjectListActivity projects = start();
		PreferencesActivity preferences = preferences(projects);
		((EditTextPreference) preferences.findPreference("EMAIL_ADDRESS")).setText("bob@example.org");
		preferences.onBackPressed();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ERROR_"));
		// After the refusal, the server still has the old address.
		assertEquals(EMAIL, Todoist.login(EMAIL, PASSWORD).email);
	}

	@Test
	public void themeLightAndDark() throws Exception {
		accountWithProject();
		task("Dentist", "2027-01-02", 1, 1);
		ProjectListActivity projects = start();
		// The default theme is the dark one, with white task text.
		assertEquals(android.R.style.Theme_Black, projects.getThemeResId());
		assertEquals(Color.WHITE, ((TextView) firstTask(projects).findViewById(R.id.content)).getCurrentTextColor());
		PreferencesActivity preferences = preferences(projects);
		((ListPreference) preferences.findPreference("THEME")).setValue("1");
		preferences.onBackPressed();
		giveResult(preferences, projects);
		TextView task = (TextView) firstTask(projects).findViewById(R.id.content);
		// The task row belongs to a newly opened task list, whose theme is read through the row's
		// context.
		assertEquals(android.R.style.Theme_Light, ((Activity) task.getContext()).getThemeResId());
		assertEquals(Color.BLACK, task.getCurrentTextColor());
	}

	@Test
	public void aboutAndHelpFromTheProjectList() throws Exception {
		account();
		ProjectListActivity projects = start();
		menu(projects, "About");
		// The About screen shows the app version, and Help loads the project-list page.
		assertEquals("version:1.0", text(next(projects, AboutActivity.class).getWindow().getDecorView(), R.id.AboutVersionTextView));
		menu(projects, "Help");
		WebView help = (WebView) next(projects, HelpActivity.class).findViewById(R.id.webview);
		assertTrue(shadowOf(help).getLastLoadData().data.contains("Project list"));
	}
}
