/*
 * Loads the timezone list in the background when created and fills the spinner with it. A button
 * press sends email, full name, password and the selected timezone to the server in a second
 * background task. On success the returned Login goes back to the calling activity inside a bundle
 * extra with RESULT_OK, and the screen closes; on failure a toast is shown and the form stays
 * open.
 */
package com.beltenor.todoistdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

public class RegisterActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		Util.setActivityTheme(this);	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		new GetTimezonesAsyncTask().execute();

		Button registerButton = (Button) findViewById(R.id.RegisterButton);
		registerButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		EditText email_text = (EditText) findViewById(R.id.EmailEditText);
		String email = email_text.getText().toString();

		EditText full_name_text = (EditText) findViewById(R.id.FullNameEditText);
		String full_name = full_name_text.getText().toString();

		EditText password_text = (EditText) findViewById(R.id.PasswordEditText);
		String password = password_text.getText().toString();

		Spinner timezone_select = (Spinner) findViewById(R.id.TimezoneSpinner);
		// getSelectedItem returns null while the spinner has no adapter, which is the case before
		// the timezones load or after loading fails, so timezone can be null.
		String timezone = (String) timezone_select.getSelectedItem();

		// RegisterAsyncTask reads these as params[0] to params[3], so the order here must match.
		new RegisterAsyncTask().execute(email, full_name, password, timezone);

	}

	/**
	 * The Login is wrapped in a Bundle under LOGIN_BUNDLE, and that bundle goes into the intent
	 * under LOGIN_EXTRA, so the caller has to unwrap both levels.
	 */
	private void register(Login user) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putSerializable(Todoist.LOGIN_BUNDLE, user);
		i.putExtra(Todoist.LOGIN_EXTRA, b);

		setResult(Activity.RESULT_OK, i);
		finish();
	}

	public class GetTimezonesAsyncTask extends
			AsyncTask<Void, List<String>, List<String>> {
		String msg = "";

		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> timezones = null;
			try {
				timezones = Todoist.getTimezones();
			} catch (AndroidException e) {
				msg = e.getMessage();
				Log.e(RegisterActivity.class.getName(), e.getMessage());
			}
			return timezones;
		}

		protected void onPostExecute(List<String> timezones) {
			// A null list means the fetch threw, and the spinner stays empty.
			if (timezones == null) {
				Toast.makeText(RegisterActivity.this, "GetTimezones failed",
						Toast.LENGTH_LONG).show();
			} else {
				Spinner timezone_spinner = (Spinner) findViewById(R.id.TimezoneSpinner);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						RegisterActivity.this,
						android.R.layout.simple_spinner_dropdown_item,
						timezones);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				timezone_spinner.setAdapter(adapter);
			}
		}

	}

	public class RegisterAsyncTask extends AsyncTask<String, Void, Login> {
		String msg = "";

		@Override
		protected Login doInBackground(String... params) {
			Login result = null;
			try {
				// Any AndroidException leaves result null, which onPostExecute treats as a failed
				// registration.
				result = Todoist.register(params[0], params[1], params[2],
						params[3]);
			} catch (AndroidException e) {
				msg = e.getMessage();
				Log.e(RegisterActivity.class.getName(), e.getMessage());
			}

			return result;
		}

		protected void onPostExecute(Login result) {
			// msg holds the exception message from doInBackground, or is empty if none was caught.
			// On failure the form stays open for another try.
			if (result == null) {
				Toast.makeText(RegisterActivity.this, "Registration Failed " + msg,
						Toast.LENGTH_LONG).show();
			} else {
				register(result);
			}
		}

	}

}
