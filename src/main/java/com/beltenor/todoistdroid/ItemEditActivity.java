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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class ItemEditActivity extends Activity {
	/**
	 * These are menu item ids. HelpActivity is sent Todoist's help values instead.
	 */
	public final static int DATE_HELP_ID = 0;
	public final static int TEXT_HELP_ID = 1;
	/**
	 * Id of the item being edited, kept so that Save can address the same item.
	 */
	private String itemId;
	/**
	 * Supplies api_token to the background update call.
	 */
	private Login login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.item_edit);
		// The item arrives inside a Bundle stored under ITEM_EXTRA; its key is ITEM_BUNDLE.
		Item item = (Item)getIntent().getExtras().getBundle(Todoist.ITEM_EXTRA).get(Todoist.ITEM_BUNDLE);
		itemId = item.getId();
		Bundle labels = getIntent().getExtras().getBundle(Todoist.LABELS_EXTRA);
		login = (Login)getIntent().getExtras().getBundle(Todoist.LOGIN_EXTRA).getSerializable(Todoist.LOGIN_BUNDLE);
		
		// Set the text view's text to item and label text
		EditText contentEditText = (EditText)findViewById(R.id.ContentEditText);
		// Labels are appended to the content as @words, so the user edits both in one field, and
		// Save sends them back as part of the content.
		contentEditText.setText(item.getContent() + " " + item.formatLabels(labels, true));
		// Set the spinner
		Spinner prioritySpinner = (Spinner)findViewById(R.id.PrioritySpinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.priority_spinner, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		prioritySpinner.setAdapter(adapter);
		// Set the starting value
		// Item priority starts at 1, spinner position at 0
		prioritySpinner.setSelection(item.getPriority() - 1);
		// Set the due date field
		EditText dueDateEditText = (EditText)findViewById(R.id.DueDateEditText);
		// Shows the server's date text rather than the parsed Date, so the user edits the text
		// form.
		dueDateEditText.setText(item.getDateString());
		// Show item indent in spinner
		Spinner indentSpinner = (Spinner)findViewById(R.id.ItemIndentSpinner);
		ArrayAdapter<CharSequence> indentAdapter = ArrayAdapter.createFromResource(this, R.array.indent_spinner, android.R.layout.simple_spinner_item);
		indentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		indentSpinner.setAdapter(indentAdapter);
		// Same offset as priority: indent 1 goes to spinner position 0.
		indentSpinner.setSelection(item.getIndent() - 1);
		
		Button button = (Button)findViewById(R.id.SaveItemButton);
		button.setOnClickListener(saveButtonOnClickListener()); 
		
		button = (Button)findViewById(R.id.CancelItemButton);
		button.setOnClickListener(cancelButtonOnClickListener());
	}
	
	// Create an options menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item ids are the ones onOptionsItemSelected checks.
		MenuItem item = menu.add(0, DATE_HELP_ID, 0, R.string.date_help);
		item.setIcon(android.R.drawable.ic_menu_help);
		item = menu.add(0, TEXT_HELP_ID, 0, R.string.text_help);
		item.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both help choices start the same HelpActivity and differ only in the HELP_EXTRA value.
		Intent myIntent = new Intent(this, HelpActivity.class);
		if (item.getItemId() == DATE_HELP_ID) {
			myIntent.putExtra(Todoist.HELP_EXTRA, Todoist.HELP_EXTRA_TIME);
	        try {
	            startActivity(myIntent);
	        } catch (Exception e) {
	            Log.e(MainActivity.class.getName(), e.getMessage());
	        }
		} else if (item.getItemId() == TEXT_HELP_ID) {
			myIntent.putExtra(Todoist.HELP_EXTRA, Todoist.HELP_EXTRA_TEXT);
	        try {
	            startActivity(myIntent);
	        } catch (Exception e) {
	            Log.e(MainActivity.class.getName(), e.getMessage());
	        }
		}
		
        // Every selection, including ids not handled above, counts as handled.
        return true;
	}

	private View.OnClickListener saveButtonOnClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new Item carries only the id, content, priority, date text and indent;
				// checked, labels and dueDate are left unset.
				Item item = new Item();
				item.setId(itemId);
				EditText content = (EditText)findViewById(R.id.ContentEditText);
				Spinner priority = (Spinner)findViewById(R.id.PrioritySpinner);
				EditText dateString = (EditText)findViewById(R.id.DueDateEditText);
				Spinner indent = (Spinner)findViewById(R.id.ItemIndentSpinner);
				item.setContent(content.getText().toString());
				// Item priority starts at 1, spinner position at 0
				item.setPriority(priority.getSelectedItemPosition() + 1);
				item.setDateString(dateString.getText().toString());
				item.setIndent(indent.getSelectedItemPosition() + 1);
				// The network update runs in the background so the click handler returns at once.
				new UpdateItemAsyncTask().execute(item);
			}
		};
	}

	private View.OnClickListener cancelButtonOnClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent; the caller gets RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED);
				finish();
			}
		};
	}

	public class UpdateItemAsyncTask extends AsyncTask<Item,Void,Item>
	{
		/**
		 * Set in the background on failure and shown in the toast once onPostExecute sees a null
		 * item.
		 */
		String msg = null;

		@Override
		protected Item doInBackground(Item... params) {
			Item item = null;
			try {
				item = Todoist.updateItem(login.api_token, params[0]);
			} catch (AndroidException e) {
				msg = e.getMessage();
				Log.e("ItemEditActivity", e.getLocalizedMessage());
			}
			return item;
		}
		
		@Override
		protected void onPostExecute(Item item) {
			// A null item means the update failed; the activity stays open so the user can try
			// again.
			if (item == null)
				Toast.makeText(ItemEditActivity.this, msg, Toast.LENGTH_LONG).show();
			else {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putSerializable(Todoist.ITEM_BUNDLE, item);
				intent.putExtra(Todoist.ITEM_EXTRA, b);
				// The caller gets the server's version of the item under the same extra and bundle
				// keys used to start this activity.
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
