/*
 * Entry screen that signs the user in and then opens the project or query screen. onCreate reads a
 * stored email and password from this activity's private preferences. If both are non-empty,
 * LoginAsyncTask logs in with them; otherwise LoginActivity opens after two seconds. The resulting
 * Login is passed on in a two-level Bundle. onActivityResult handles both the login reply, saving
 * credentials if asked, and the next screen's reply, clearing credentials on logout and then
 * finishing.
 */
package com.beltenor.todoistdroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AndroidException;
import android.util.Log;
import android.widget.Toast;

public class MainActivity extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell the login reply apart from the reply of the
	 * project or query screen.
	 */
	private static final int LOGIN_REQUEST = 0;
	private static final int PROJECT_REQUEST = 1;
	/**
	 * Preference keys for the stored credentials; saveSettings writes them and onCreate reads
	 * them.
	 */
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	private Login login;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		SharedPreferences pref = getPreferences(MODE_PRIVATE);

		// The empty-string defaults mean a first run, with nothing stored, falls through to the
		// login screen.
		String username = pref.getString(EMAIL, "");
		String password = pref.getString(PASSWORD, "");

		// Both values must be non-empty to attempt the automatic login.
		if (username != null && password != null && username.length() > 0 && password.length() > 0) {
			new LoginAsyncTask().execute(username, password);
		} else {
			// With no stored credentials, the login screen opens after 2000 ms through a Handler
			// on the main thread, and the main layout stays visible until then.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					startLoginActivity();
				}
			}, 2000);
		}

	}

	/**
	 * Opens the login screen for a result, sending the login field in the usual
	 * LOGIN_EXTRA/LOGIN_BUNDLE layout.
	 */
	private void startLoginActivity() {
		Intent myIntent = new Intent(this, LoginActivity.class);

		Bundle b = new Bundle();
		b.putSerializable(Todoist.LOGIN_BUNDLE, login);
		myIntent.putExtra(Todoist.LOGIN_EXTRA, b);

		try {
			startActivityForResult(myIntent, LOGIN_REQUEST);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(ProjectListActivity.class.getName(), e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN_REQUEST) {
			// Leaving the login screen without RESULT_OK closes this activity as well.
			if (resultCode != RESULT_OK) {
				finish();
			} else {
				Login login = (Login) data.getExtras().getBundle(Todoist.LOGIN_EXTRA)
						.getSerializable(Todoist.LOGIN_BUNDLE);
				// getBoolean returns false when the extra is absent, so in that case the
				// credentials are not saved.
				Boolean saveLogin = data.getExtras().getBoolean(Todoist.SAVE_LOGIN_EXTRA);
				// A Login without an api_token launches nothing, and this activity stays open.
				if (login != null && login.api_token != null) {
					if (saveLogin) {
						saveSettings(login.email, login.password);
					}
					launchProjectListActivity(login);
				}
			}
		} else if (requestCode == PROJECT_REQUEST) {

			if (resultCode == RESULT_OK) {
				Boolean logout = data.getExtras().getBoolean(Todoist.LOGOUT_EXTRA);
				// Only an explicit logout clears the stored credentials, so the next start shows
				// the login screen; in every case this activity finishes once the next screen
				// returns.
				if (logout != null && logout) {
					saveSettings("", ""); // Clear the saved email and password
				}
			}
			finish();
		}

	}

	public void saveSettings(String email, String password) {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(EMAIL, email);
		editor.putString(PASSWORD, password);

		// commit writes synchronously and reports success; the result is only logged.
		boolean committed = editor.commit();
		Log.d(MainActivity.class.getName(), "committed " + committed);
	}

	private void startQueryListActivity(Login login) {
		Intent myIntent = new Intent(this, QueryListActivity.class);
		// The user's start page string is passed as the query for the query list.
		myIntent.putExtra(Todoist.QUERY_EXTRA, login.start_page);

		Bundle loginBundle = new Bundle();
		loginBundle.putSerializable(Todoist.LOGIN_BUNDLE, login);
		myIntent.putExtra(Todoist.LOGIN_EXTRA, loginBundle);

		try {
			// Reuses PROJECT_REQUEST, so the reply is handled by the same branch as the project
			// list's.
			startActivityForResult(myIntent, PROJECT_REQUEST);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(MainActivity.class.getName(), e.getMessage());
		}
	}

	/**
	 * Opens the project list with the Login in the same two-level Bundle layout; its reply arrives
	 * under PROJECT_REQUEST.
	 */
	private void launchProjectListActivity(Login login) {
		Intent myIntent = new Intent(this, ProjectListActivity.class);
		Bundle b = new Bundle();
		b.putSerializable(Todoist.LOGIN_BUNDLE, login);
		myIntent.putExtra(Todoist.LOGIN_EXTRA, b);

		try {
			startActivityForResult(myIntent, PROJECT_REQUEST);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(MainActivity.class.getName(), e.getMessage());
		}
	}

	/**
	 * Automatic login task used when credentials were stored; message carries error text from the
	 * background thread to onPostExecute.
	 */
	private class LoginAsyncTask extends AsyncTask<String, String, Login> {
		String message = null;

		@Override
		protected Login doInBackground(String... params) {

			Login login = null;
			String username = params[0];
			String password = params[1];
			// Null or empty credentials skip the network call and return null.
			if (username != null && password != null && username.length() > 0 && password.length() > 0) {
				try {
					// Waits one second before the login call; an interrupt is handled like a
					// failed login.
					Thread.sleep(1000);
					login = Todoist.login(username, password);
				} catch (AndroidException e) {
					message = e.getLocalizedMessage();
					Log.e(MainActivity.class.getName(), e.getMessage());
				} catch (InterruptedException e) {
					message = e.getLocalizedMessage();
					Log.e(MainActivity.class.getName(), e.getMessage());
				}
			}

			return login;
		}

		protected void onPostExecute(Login login) {
			// Any failure, including a Login without an api_token, shows the error text and closes
			// this activity instead of opening the login screen.
			if (login == null || login.api_token == null) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				finish();
			} else {
				if (login.start_page == null || login.start_page.length() == 0 || login.start_page.equals(Todoist.START_PAGE_BLANK) || login.start_page.equals(Todoist.START_PAGE_INFO_PAGE)) {
					MainActivity.this.launchProjectListActivity(login);
				} else {
					MainActivity.this.startQueryListActivity(login);
				}
			}
		}
	}

}
