/*
 * Drives the login, saved-login, registration and logout flows from the splash screen, using the
 * helpers of AppTest against the ApiServer that each test starts. A test that needs an existing
 * account makes it first through account(). It then builds MainActivity, follows each started
 * activity with next, and hands results back with giveResult, as the system would. Toasts and
 * finishing states are read only after waitFor has let the background tasks post back.
 */
package com.beltenor.todoistdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	@Test
	public void logInWithSaveKeepsTheLoginForTheNextStart() throws Exception {
		// Each test gets a fresh server, so the account must be registered before the app can log
		// in to it.
		account();
		// Passing true ticks the save box, so the login is stored for the MainActivity built
		// below.
		ProjectListActivity projects = logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), true);
		assertFalse(projects.isFinishing());

		// A second MainActivity stands for the next app start, and with a saved login it must open
		// the project list itself, without a login screen.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The jump happens after background work, so the test waits for a started intent; next
		// fails when nothing was started.
		waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
		next(second, ProjectListActivity.class);
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndStays() throws Exception {
		account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = loginScreen(main);
		type(login, R.id.UsernameEditText, EMAIL);
		type(login, R.id.PasswordEditText, "wrong");
		click(login, R.id.LoginButton);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The message must match exactly, and the login screen stays open for another try.
		assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedLoginOpensTheStartPage() throws Exception {
		Login login = account();
		// The start page holds two queries separated by a comma, and updateUser stores it on the
		// server before the app logs in.
		login.start_page = "today, overdue";
		Todoist.updateUser(login);
		logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), true);
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
		QueryListActivity queries = next(second, QueryListActivity.class);
		// The queries fill in only after a background load, so the list is read once it exists.
		waitFor(() -> queries.mQueries != null);
		assertEquals(2, queries.mQueries.size());
		assertTrue(queries.mQueries.get(0).getName().startsWith("Today: "));
		assertEquals("Overdue", queries.mQueries.get(1).getName());
	}

	/**
	 * Fills in and sends the registration form. It returns either a finishing activity on success
	 * or a shown toast on failure, and the caller tells the two apart.
	 */
	private RegisterActivity register(LoginActivity login, String email) {
		RegisterActivity register = next(login, RegisterActivity.class);
		Spinner zones = (Spinner) register.findViewById(R.id.TimezoneSpinner);
		// The zone list loads in the background, so the selection is set only once the spinner has
		// its adapter.
		waitFor(() -> zones.getAdapter() != null);
		// The last test in the sign-up flow ties this position to the "Europe/Berlin" zone that
		// the new account ends up with.
		zones.setSelection(2);
		type(register, R.id.EmailEditText, email);
		type(register, R.id.FullNameEditText, "Bob");
		type(register, R.id.PasswordEditText, "pw");
		click(register, R.id.RegisterButton);
		waitFor(() -> register.isFinishing() || ShadowToast.getLatestToast() != null);
		return register;
	}

	@Test
	public void registerFromSignUpLogsTheNewAccountIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = loginScreen(main);
		click(login, R.id.SignupButton);
		RegisterActivity register = register(login, "bob@example.org");
		// The result chain runs from the registration screen to the login screen, which then
		// finishes, and from there to MainActivity, which opens the project list.
		giveResult(register, login);
		assertTrue(login.isFinishing());
		giveResult(login, main);
		next(main, ProjectListActivity.class);
		// Logging in directly proves that the server holds the new account with the zone chosen in
		// the form.
		assertEquals("Europe/Berlin", Todoist.login("bob@example.org", "pw").timezone);
	}

	@Test
	public void registerFromMenuWithATakenEmailFails() throws Exception {
		account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = loginScreen(main);
		// This test reaches registration through the options menu rather than the sign-up button.
		menu(login, "Register");
		RegisterActivity register = register(login, EMAIL);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registration Failed \"ALREADY_REGISTERED\""));
		// the form stays for another try, and the login screen gets no result
		assertFalse(register.isFinishing());
	}

	@Test
	public void logOutClearsTheSavedLoginAndCloses() throws Exception {
		account();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProjectListActivity projects = logIn(main, true);
		menu(projects, "Logout");
		giveResult(projects, main);
		// Logout makes MainActivity finish once it gets the project list's result.
		assertTrue(main.isFinishing());
		// The saved email is overwritten with an empty string rather than removed, so null would
		// fail here.
		assertEquals("", main.getPreferences(0).getString(MainActivity.EMAIL, null));
	}
}
