package com.beltenor.todoistdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity {
	/**
	 * Request code that onActivityResult checks to recognise the RegisterActivity reply.
	 */
	private static final int REGISTER_REQUEST = 0;

	/**
	 * Menu item id, offset from Menu.FIRST, matched in onOptionsItemSelected.
	 */
	public static final int REGISTER_ID = Menu.FIRST + 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the inflated views use
		// it.
		Util.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Button button = (Button) this.findViewById(R.id.LoginButton);
		button.setOnClickListener(loginButtonClickListener());
		Button signupButton = (Button) this.findViewById(R.id.SignupButton);
		signupButton.setOnClickListener(signupButtonClickListener());
	}

	public View.OnClickListener signupButtonClickListener() {
		return new View.OnClickListener() {

			public void onClick(View v) {
				startRegisterActivity();
			}
		};

	}

	public View.OnClickListener loginButtonClickListener() {
		return new View.OnClickListener() {

			public void onClick(View v) {
				// Field text is read at click time on the UI thread and passed to the task as
				// params[0] and params[1].
				String username = ((EditText) LoginActivity.this.findViewById(R.id.UsernameEditText)).getText().toString();
				String password = ((EditText) LoginActivity.this.findViewById(R.id.PasswordEditText)).getText().toString();

				new LoginAsyncTask().execute(username, password);
			}
		};
	}

	public class LoginAsyncTask extends AsyncTask<String, Void, Login> {

		@Override
		protected Login doInBackground(String... params) {
			Login login = null;
			try {
				// The network call runs on the background thread; a failure is logged and leaves
				// login null.
				login = Todoist.login(params[0], params[1]);
			} catch (AndroidException e) {
				Log.e(LoginActivity.class.getName(), e.getMessage());
			}
			return login;
		}

		protected void onPostExecute(Login login) {
			// On failure a toast is shown but login() is still called; it ignores a null Login, so
			// the form stays open for another try.
			if (login == null) {
				Toast.makeText(LoginActivity.this, "Login Failed", Toast.LENGTH_LONG).show();
			}

			LoginActivity.this.login(login);

		}
	}

	private void login(Login login) {
		if (login != null && login.api_token != null) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			// The Login goes into a Bundle under LOGIN_BUNDLE, and that Bundle is stored as the
			// LOGIN_EXTRA extra; readers must unwrap both levels in that order.
			b.putSerializable(Todoist.LOGIN_BUNDLE, login);
			intent.putExtra(Todoist.LOGIN_EXTRA, b);
			// The save checkbox state is sent along so the caller can decide whether to store the
			// credentials.
			intent.putExtra(Todoist.SAVE_LOGIN_EXTRA, ((CheckBox) findViewById(R.id.SaveCheckBox)).isChecked());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem registerMenu = menu.add(Menu.NONE, REGISTER_ID, Menu.NONE, R.string.register);
		registerMenu.setIcon(android.R.drawable.ic_menu_manage);

		// Returning true makes the menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == REGISTER_ID) {
			startRegisterActivity();
		}

		// Returns true for every item, so any selection counts as handled.
		return true;
	}

	private void startRegisterActivity() {
		Intent myIntent = new Intent(this, RegisterActivity.class);
		try {
			// If the activity cannot be started, the error is shown as a toast and logged instead
			// of ending the app.
			startActivityForResult(myIntent, REGISTER_REQUEST);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(MainActivity.class.getName(), e.getMessage());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REGISTER_REQUEST) {
			// Reads the reply in the same two-level layout that login() writes: a Bundle under
			// LOGIN_EXTRA holding the Login under LOGIN_BUNDLE.
			Login login = (Login) data.getExtras().getBundle(Todoist.LOGIN_EXTRA).get(Todoist.LOGIN_BUNDLE);
			if (login == null) {
				Toast.makeText(this, "Login Failed", Toast.LENGTH_LONG).show();
			} else {
				login(login);
			}
		}
	}
}
