/*
 * Edits an existing project passed in the intent along with the API token. onCreate fills the name
 * field and the color and indent spinners from that project. Save writes the form back into the
 * same project object, starts UpdateProjectAsyncTask to send it, then returns the edited project
 * under RESULT_OK and finishes without waiting for the server. The task reads the project field,
 * so the form values are copied in before execute, and a server refusal appears only as a toast
 * carrying the exception message.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class ProjectEditActivity extends Activity {

    private String api_token = null;
    private Project project = null;

    public void onCreate(Bundle savedInstanceState) {
    	Util.setActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.project_edit);

        // Obtain api token from intent
        api_token = getIntent().getExtras().getString(Todoist.TOKEN_EXTRA);
        // Obtain project from intent
        Bundle extras = getIntent().getBundleExtra(Todoist.PROJECT_EXTRA);
		// The project arrives as a Serializable inside a nested bundle under PROJECT_BUNDLE, the
		// same layout the result uses.
		project = (Project) extras.get(Todoist.PROJECT_BUNDLE);

		// Set the Edit Text field
		TextView t = (TextView) findViewById(R.id.ProjectNameEditText);
        t.setText(project.getName());


        // Insert data into spinner
        Spinner s = (Spinner) findViewById(R.id.ColorSpinner);
        ColorAdapter c = new ColorAdapter(this);
        s.setAdapter(c);
        // The color index serves directly as the adapter position, and save reads the position
        // back the same way.
        s.setSelection(project.getColorIndex());

        // Spinner for indent
        Spinner indentSpinner = (Spinner) findViewById(R.id.IndentSpinner);
        ArrayAdapter<CharSequence> indentAdapter = ArrayAdapter.createFromResource(this, R.array.indent_spinner,
    	        android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        indentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        indentSpinner.setAdapter(indentAdapter);
        // Indent is 1-based while spinner positions are 0-based, so indent 2 selects position 1.
        indentSpinner.setSelection(project.getIndent()-1);

        // Add save button listener
        Button b = (Button) findViewById(R.id.SaveProjectButton);
        b.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Spinner s = (Spinner) findViewById(R.id.ColorSpinner);
        		project.setColorIndex(s.getSelectedItemPosition());
        		TextView t = (TextView) findViewById(R.id.ProjectNameEditText);
        		project.setName(t.getText().toString());
        		Spinner indentSpinner = (Spinner) findViewById(R.id.IndentSpinner);
        		String indentString = (String) indentSpinner.getSelectedItem();
        		// The selected entry's text is parsed as the indent, so the array's entries must
        		// be numeric strings.
        		project.setIndent(Integer.valueOf(indentString));
        		new UpdateProjectAsyncTask().execute();
				// The result is built from the locally edited project, not a server reply, so the
				// caller sees the change while the update may still be running.
				Intent intent = new Intent ();
				Bundle b = new Bundle ();
				b.putSerializable(Todoist.PROJECT_BUNDLE, project);
				intent.putExtra(Todoist.PROJECT_EXTRA, b);
				setResult(Activity.RESULT_OK, intent);
        		finish();
        	}
        });

        // Add cancel button listener
        Button b1 = (Button) findViewById(R.id.CancelProjectButton);
        b1.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
    }


    public class UpdateProjectAsyncTask extends AsyncTask<String, Void, Project> {

    	String msg = null;

		protected Project doInBackground(String... params) {
			try {
				// The return value is ignored; success is signalled by returning the same project.
				Todoist.updateProject(api_token, project);
			} catch (AndroidException e) {
				Log.e(ItemListActivity.class.getName(), e.getMessage());
				msg = e.getMessage();
				return null;
			}
			return project;
		}

		protected void onPostExecute(final Project result) {
			// Null means updateProject threw, and msg holds its message.
			if (result == null) {
				Toast.makeText(ProjectEditActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}

    }
}
