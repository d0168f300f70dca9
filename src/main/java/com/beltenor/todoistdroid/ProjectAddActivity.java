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

/**
 * Form for creating a project. On save it sends the project to the server in the background and
 * returns the server's project to the caller under RESULT_OK; a refusal is shown and the form stays.
 */
public class ProjectAddActivity extends Activity {

    private String api_token = null;
    private Project project = new Project ();

    public void onCreate(Bundle savedInstanceState) {
    	Util.setActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.project_edit);

        // Obtain api token from intent
        this.api_token = getIntent().getExtras().getString(Todoist.TOKEN_EXTRA);

        // Insert data into spinner
        Spinner s = (Spinner) findViewById(R.id.ColorSpinner);
        ColorAdapter c = new ColorAdapter(this);
        s.setAdapter(c);

        // Spinner for indent
        Spinner indentSpinner = (Spinner) findViewById(R.id.IndentSpinner);
        ArrayAdapter<CharSequence> indentAdapter = ArrayAdapter.createFromResource(this, R.array.indent_spinner,
    	        android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        indentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        indentSpinner.setAdapter(indentAdapter);
        // Spinner positions are zero-based and indents start at 1, so indent 1 selects position 0.
        indentSpinner.setSelection(this.project.getIndent()-1);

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
        		// Every entry in R.array.indent_spinner must be a decimal integer string, or
        		// Integer.valueOf throws here.
        		project.setIndent(Integer.valueOf(indentString));
        		// The request runs on a background thread; its onPostExecute returns the result.
        		new AddProjectAsyncTask().execute();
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


    public class AddProjectAsyncTask extends AsyncTask<String, Void, Project> {

    	String msg = null;

		protected Project doInBackground(String... params) {
			Project result;
			try {
				// The server's project, with its id; the form's project stays the UI thread's.
				result = Todoist.addProject(api_token, project);
			} catch (AndroidException e) {
				Log.e(ItemListActivity.class.getName(), e.getMessage());
				msg = e.getMessage();
				return null;
					}
			return result;
		}

		protected void onPostExecute(final Project result) {
			if (result == null) {
				Toast.makeText(ProjectAddActivity.this, msg, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent ();
				Bundle b = new Bundle ();
				// These bundle and extra keys must match the ones ProjectListActivity reads for
				// PROJECT_ADD_REQUEST.
				b.putSerializable(Todoist.PROJECT_BUNDLE, result);
				intent.putExtra(Todoist.PROJECT_EXTRA, b);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
    }
}
