/*
 * Settings screen that shows the signed-in user's account values and sends changes to the server.
 * onCreate takes the Login passed under LOGIN_EXTRA, fills the text preferences from it and gives
 * each preference a summary that follows its value. It also starts GetTimezonesAsyncTask, whose
 * result later fills the timezone list. On back press the current values are copied into a new
 * Login. If any differ from the original, UpdateUserAsyncTask sends the new Login, and it is
 * returned to the caller either way.
 */
package com.beltenor.todoistdroid;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AndroidException;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class PreferencesActivity extends PreferenceActivity {
	/**
	 * Key of the theme list preference.
	 */
	public static final String THEME = "THEME";
	/**
	 * The Login received from the caller; onBackPressed compares edits against it, and
	 * setTimezones selects its timezone.
	 */
	private Login fromLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		Bundle extras = getIntent().getBundleExtra(Todoist.LOGIN_EXTRA);
		// The caller must supply this Bundle, because every field shown below is read from the
		// Login inside it.
		fromLogin = (Login) extras.getSerializable(Todoist.LOGIN_BUNDLE);

		EditTextPreference fullNamePref = (EditTextPreference) findPreference("FULL_NAME");
		// The name is set before the summary is read, so the summary shows the name that was
		// passed in.
		fullNamePref.setText(fromLogin.full_name);
		fullNamePref.setSummary(fullNamePref.getText());
		fullNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true lets the preference store newValue; the summary shows the raw
				// text.
				preference.setSummary(newValue.toString());

				return true;
			}
		});

		EditTextPreference emailPref = (EditTextPreference) findPreference("EMAIL_ADDRESS");
		emailPref.setSummary(emailPref.getText());
		emailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());

				return true;
			}
		});
		emailPref.setText(fromLogin.email);

		EditTextPreference passwordPref = (EditTextPreference) findPreference("PASSWORD");
		// The password gets no summary, so it is never displayed on screen.
		passwordPref.setText(fromLogin.password);

		// Timezones are fetched in the background, and the timezone list is only filled when
		// setTimezones runs.
		new GetTimezonesAsyncTask().execute();

		ListPreference startPageLp = (ListPreference) findPreference("START_PAGE");
		// List summaries show the readable entry label for the stored value, not the value itself.
		startPageLp.setSummary(startPageLp.getEntry());
		startPageLp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is an entry value that is not stored yet, so getEntry turns it into its
				// label.
				preference.setSummary(getEntry(preference, newValue));
				return true;
			}
		});

		ListPreference dateFormatLp = (ListPreference) findPreference("DATE_FORMAT");
		dateFormatLp.setSummary(dateFormatLp.getEntry());
		dateFormatLp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(getEntry(preference, newValue));
				return true;
			}
		});

		ListPreference timeFormatLp = (ListPreference) findPreference("TIME_FORMAT");
		timeFormatLp.setSummary(timeFormatLp.getEntry());
		timeFormatLp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(getEntry(preference, newValue));
				return true;
			}
		});

		ListPreference sortOrderLp = (ListPreference) findPreference("SORT_ORDER");
		sortOrderLp.setSummary(sortOrderLp.getEntry());
		sortOrderLp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(getEntry(preference, newValue));
				return true;
			}
		});

		ListPreference themeLp = (ListPreference) findPreference(THEME);
		themeLp.setSummary(themeLp.getEntry());
		themeLp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(getEntry(preference, newValue));
				return true;
			}

		});

	}

	public class GetTimezonesAsyncTask extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> timezones = null;

			try {
				// Runs off the UI thread; on failure null is returned, and setTimezones then
				// leaves the list untouched.
				timezones = Todoist.getTimezones();
			} catch (AndroidException e) {
				Log.e(RegisterActivity.class.getName(), e.getMessage());
			}
			return timezones;
		}

		protected void onPostExecute(List<String> timezones) {

			// Runs on the UI thread, where preference views may be changed.
			PreferencesActivity.this.setTimezones(timezones);

		}
	}

	private void setTimezones(List<String> timezones) {
		// Fetching the timezones may have failed
		if (timezones == null) {
			return;
		}
		ListPreference timezoneLp = (ListPreference) findPreference("TIMEZONE");
		// Each timezone name serves as both the label and the stored value.
		timezoneLp.setEntries(timezones.toArray(new CharSequence[0]));
		timezoneLp.setEntryValues(timezones.toArray(new CharSequence[0]));
		// Selects the timezone from the passed-in Login, and the summary then shows that name.
		timezoneLp.setValue(fromLogin.timezone);
		timezoneLp.setSummary(timezoneLp.getValue());
		timezoneLp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});
	}

	/**
	 * Searches the entry values for newValue and returns the label at the same index; if nothing
	 * matches, newValue itself is returned. For example, with values ["0","1"] and labels
	 * ["A","B"], newValue "1" gives "B".
	 */
	private String getEntry(Preference preference, Object newValue) {
		ListPreference p = ((ListPreference) preference);
		for (int i = 0; i < p.getEntries().length; i++) {
			if (p.getEntryValues()[i].equals(newValue)) {
				return (String) p.getEntries()[i];
			}
		}
		return (String) newValue;
	}

	@Override
	public void onBackPressed() {
		// Starts from a copy, so fields this screen does not show, such as api_token and
		// tz_offset, carry over unchanged.
		Login toLogin = new Login(fromLogin);

		EditTextPreference emailPref = (EditTextPreference) findPreference("EMAIL_ADDRESS");
		// Each preference replaces the copied value only when it holds a value; null keeps the
		// original.
		if (emailPref.getText() != null) {
			toLogin.email = emailPref.getText();
		}
		EditTextPreference fullNamePref = (EditTextPreference) findPreference("FULL_NAME");
		if (fullNamePref.getText() != null) {
			toLogin.full_name = fullNamePref.getText();
		}
		EditTextPreference passwordPref = (EditTextPreference) findPreference("PASSWORD");
		if (passwordPref.getText() != null) {
			toLogin.password = passwordPref.getText();
		}

		ListPreference timezonesLp = (ListPreference) findPreference("TIMEZONE");
		if (timezonesLp.getValue() != null) {
			toLogin.timezone = timezonesLp.getValue();
		}

		ListPreference startPageLp = (ListPreference) findPreference("START_PAGE");
		if (startPageLp.getValue() != null) {
			toLogin.start_page = startPageLp.getValue();
		}

		ListPreference dateFormatLp = (ListPreference) findPreference("DATE_FORMAT");
		if (dateFormatLp.getValue() != null) {
			// Formats and sort order are stored as strings: "0" maps to 0 and any other value maps
			// to 1, so "2" would also become 1.
			toLogin.date_format = dateFormatLp.getValue().equals("0") ? 0 : 1;
		}
		ListPreference timeFormatLp = (ListPreference) findPreference("TIME_FORMAT");
		if (timeFormatLp.getValue() != null) {
			toLogin.time_format = timeFormatLp.getValue().equals("0") ? 0 : 1;
		}
		ListPreference sortOrderLp = (ListPreference) findPreference("SORT_ORDER");
		if (sortOrderLp.getValue() != null) {
			toLogin.sort_order = sortOrderLp.getValue().equals("0") ? 0 : 1;
		}

		// An update is sent when the original email is null or changed, or when any other string
		// field whose original is non-null differs; the int fields are compared directly.
		if (fromLogin.email == null ||
				!fromLogin.email.equals(toLogin.email) ||
				(fromLogin.full_name != null && !fromLogin.full_name.equals(toLogin.full_name)) ||
				(fromLogin.password != null && !fromLogin.password.equals(toLogin.password)) ||
				(fromLogin.start_page != null && !fromLogin.start_page.equals(toLogin.start_page)) ||
				(fromLogin.timezone != null && !fromLogin.timezone.equals(toLogin.timezone)) ||
				fromLogin.date_format != toLogin.date_format ||
				fromLogin.time_format != toLogin.time_format ||
				fromLogin.sort_order != toLogin.sort_order
				) {
			// The update runs in the background, and its outcome does not affect the result set
			// below.
			new UpdateUserAsyncTask().execute(toLogin);
		}

		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putSerializable(Todoist.LOGIN_BUNDLE, toLogin);
		intent.putExtra(Todoist.LOGIN_EXTRA, b);
		// The caller always gets RESULT_OK with the edited Login, whatever the server update does.
		setResult(RESULT_OK, intent);
		finish();
	}

	public class UpdateUserAsyncTask extends AsyncTask<Login, Void, Login> {
		/**
		 * Error text from the background thread, read in onPostExecute.
		 */
		private String message = null;

		@Override
		protected Login doInBackground(Login... params) {
			Login login = params[0];

			try {
				// On failure the input Login is returned unchanged; onPostExecute only checks
				// message.
				login = Todoist.updateUser(login);
			} catch (AndroidException e) {
				message = e.getMessage();
				Log.e(LoginActivity.class.getName(), e.getMessage());
			}
			return login;
		}

		protected void onPostExecute(Login login) {
			// Toasts must be shown on the UI thread
			if (message != null) {
				Toast.makeText(PreferencesActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
