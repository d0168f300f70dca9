package com.beltenor.todoistdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows top-level projects as groups and their subprojects as children of an ExpandableListView.
 * Requires a Login under the login extra in the starting intent.
 */
public class ProjectListActivity extends Activity {

	private static final int SHOW_TASKS_ID = 0;
	private static final int EDIT_ID = 1;
	/**
	 * Context-menu ids (0, 1, 2) and request codes are separate namespaces, so DELETE_ID sharing
	 * Menu.FIRST + 1 with PROJECT_ADD_REQUEST is harmless. Request codes must stay distinct from
	 * each other: currently 0 to 5.
	 */
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int PROJECT_ADD_REQUEST = Menu.FIRST + 1;
	private static final int PROJECT_EDIT_REQUEST = Menu.FIRST + 2;


	/**
	 * Options ids: add 0, preferences 2, help 3, about 4, logout 5.
	 */
	private static int ADD_LIST_ID = 0;
	public static final int PREFERENCES_ID = Menu.FIRST + 1;
	public static final int HELP_ID = Menu.FIRST + 2;
	private static final int LOGOUT_ID = Menu.FIRST + 4;
	private static int ABOUT_ID = LOGOUT_ID - 1;

	/**
	 * Query ids run from HELP_ID + 3 to + 9, that is 6 to 12, above LOGOUT_ID so none collide.
	 */
	private static final int QUERY_TODAY_ID = HELP_ID + 4;
	private static final int QUERY_OVERDUE_ID = HELP_ID + 3;
	private static final int QUERY_7_DAY_ID = HELP_ID + 5;
	private static final int QUERY_PRIORITY_1_ID = HELP_ID + 6;
	private static final int QUERY_PRIORITY_2_ID = HELP_ID + 7;
	private static final int QUERY_PRIORITY_3_ID = HELP_ID + 8;
	private static final int QUERY_PRIORITY_4_ID = HELP_ID + 9;


	private List<Project> projects;
	private ProjectListAdapter projectListAdapter;

	private ExpandableListView mList;

	private Login login;
	private Bundle labels;

	/** Request code for the item-list Activity */
	private static final int ITEM_LIST_REQUEST = 1;
	private static final int QUERY_LIST_REQUEST = 4;
	private static final int QUERY_REQUEST = 5;

	private static final int PREFERENCES_REQUEST = 0;
	private  Project currentProject = null;


	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.setActivityTheme(this);
		super.onCreate(savedInstanceState);


		setContentView(R.layout.project_list);

		mList = (ExpandableListView) findViewById (R.id.ProjectExpandableListView);
		mList.setOnChildClickListener(projectListChildClickListener());
		mList.setOnGroupExpandListener(projectListGroupExpandListener());
		registerForContextMenu(mList);

		mContext = this;

		// Obtain login contents from intent
		Bundle extras = getIntent().getBundleExtra(Todoist.LOGIN_EXTRA);
		// Any later call that reads login.api_token depends on this non-null login.
		login = (Login) extras.getSerializable(Todoist.LOGIN_BUNDLE);

		// Projects and labels load in parallel. projects and projectListAdapter stay null until
		// ShowProjectList finishes, and labels stays null until its task finishes or if it fails.
		new ShowProjectList ().execute();

		// Read label map
		new LabelReadAsyncTask().execute(login.api_token);

		// Add ads
		if (getPackageName().equals("com.beltenor.todoistdroidlite")) {
			// Ads load only when the package name equals the string above.
			AdView mAdView = (AdView) findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest();
			adRequest.addKeyword("productivity tools");
			mAdView.loadAd(adRequest);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ADD_LIST_ID, 0, R.string.menu_add_list).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, PREFERENCES_ID, 0, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);
        // The submenu reuses id 0, the same as ADD_LIST_ID; onOptionsItemSelected skips items with
        // a submenu so opening it does not start the add screen.
        SubMenu sub = menu.addSubMenu(0, 0, 0, R.string.query);
        sub.setIcon(android.R.drawable.ic_menu_directions);
        sub.add(0, QUERY_TODAY_ID, 0, R.string.menu_today);
        sub.add(0, QUERY_OVERDUE_ID, 0, R.string.menu_overdue);
        sub.add(0, QUERY_7_DAY_ID, 0, R.string.menu_7_day);
        sub.add(0, QUERY_PRIORITY_1_ID, 0, this.getString(R.string.menu_priority) +" 1");
        sub.add(0, QUERY_PRIORITY_2_ID, 0, this.getString(R.string.menu_priority) +" 2");
        sub.add(0, QUERY_PRIORITY_3_ID, 0, this.getString(R.string.menu_priority) +" 3");
        sub.add(0, QUERY_PRIORITY_4_ID, 0, this.getString(R.string.menu_priority) +" 4");

		menu.add(0, HELP_ID, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, LOGOUT_ID, 0, R.string.logout).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, ABOUT_ID, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (!item.hasSubMenu()) {
			if (item.getItemId() == LOGOUT_ID) {
				// Prepare the intent to return to the calling activity
				Intent intent = new Intent ();
				// The caller reads this flag: true here, false on back.
				intent.putExtra(Todoist.LOGOUT_EXTRA, true);
				setResult(RESULT_OK, intent);
				finish();
			} else if (item.getItemId () == ADD_LIST_ID) {
				// Start the ProjectAddActivity
				Intent myIntent = new Intent (ProjectListActivity.this, ProjectAddActivity.class);
				myIntent.putExtra(Todoist.TOKEN_EXTRA, login.api_token);

				// Start new activity with result
				try {
					startActivityForResult(myIntent, PROJECT_ADD_REQUEST);
				} catch (Exception e) {
					Log.e(MainActivity.class.getName(), e.getMessage());
				}
			} else if (item.getItemId () == HELP_ID) {
				// Start the HelpActivity
				Intent myIntent = new Intent (ProjectListActivity.this, HelpActivity.class);
				myIntent.putExtra(Todoist.HELP_EXTRA, Todoist.HELP_EXTRA_MAIN);

				// Start new activity
				try {
					startActivity(myIntent);
				} catch (Exception e) {
					Log.e(MainActivity.class.getName(), e.getMessage());
				}
			} else if (item.getItemId () == PREFERENCES_ID) {
				// Start the PreferencesActivity
				Intent myIntent = new Intent (ProjectListActivity.this, PreferencesActivity.class);
				// Add login bundle to intent
				Bundle bundle = new Bundle ();
				bundle.putSerializable(Todoist.LOGIN_BUNDLE, login);
				myIntent.putExtra(Todoist.LOGIN_EXTRA, bundle);

				// Start new activity with result
				try {
					startActivityForResult(myIntent, PREFERENCES_REQUEST);
				} catch (Exception e) {
					Toast.makeText(ProjectListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					Log.e(ProjectListActivity.class.getName(), e.getMessage());
				}

			} else if (item.getItemId() == ABOUT_ID) {
				// Start the AboutActivity
				Intent aboutIntent = new Intent(ProjectListActivity.this, AboutActivity.class);
				startActivity(aboutIntent);
            } else if (item.getItemId() == QUERY_OVERDUE_ID) {
            	startQueryListActivity (Todoist.QUERY_OVERDUE);
            } else if (item.getItemId() == QUERY_TODAY_ID) {
            	startQueryListActivity (Todoist.QUERY_TODAY);
            } else if (item.getItemId() == QUERY_7_DAY_ID) {
            	startQueryListActivity (Todoist.QUERY_7_DAY);
            } else if (item.getItemId() == QUERY_PRIORITY_1_ID) {
            	startQueryListActivity (Todoist.QUERY_PRIORITY_1);
            } else if (item.getItemId() == QUERY_PRIORITY_2_ID) {
            	startQueryListActivity (Todoist.QUERY_PRIORITY_2);
            } else if (item.getItemId() == QUERY_PRIORITY_3_ID) {
            	startQueryListActivity (Todoist.QUERY_PRIORITY_3);
            } else if (item.getItemId() == QUERY_PRIORITY_4_ID) {
            	startQueryListActivity (Todoist.QUERY_PRIORITY_4);
           }

		}
		// Returns true even when no id matched.
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Project Menu");
		menu.add(0, SHOW_TASKS_ID, 0, R.string.menu_show_tasks);
		menu.add(0, EDIT_ID, 0, R.string.menu_edit);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);

	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
        // The cast holds because the context menu is registered only on mList, an
        // ExpandableListView.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        Project p = null;
        // For any position type other than group or child, p stays null.
        final int type = ExpandableListView.getPackedPositionType (info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
        	// group index is extracted from packed position!
        	int groupPosition = ExpandableListView.getPackedPositionGroup (info.packedPosition);
    	    p = projects.get(groupPosition);
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        	int groupPosition = ExpandableListView.getPackedPositionGroup (info.packedPosition);
        	int childPosition = ExpandableListView.getPackedPositionChild (info.packedPosition);
        	p = projects.get (groupPosition).getChildren().get(childPosition);
        }

	    // Handle the selected menu item
        switch (item.getItemId()) {
        case SHOW_TASKS_ID:
            // Projects whose name starts with "*" are not opened as task lists.
            if (!p.getName().startsWith("*")) {
            	startItemListActivity(p);
            	result = true;
            }
            break;
        case EDIT_ID:
		    // Start the ProjectEditActivity
        	Intent intent = new Intent (ProjectListActivity.this, ProjectEditActivity.class);
        	intent.putExtra(Todoist.TOKEN_EXTRA, login.api_token);

			// Add project bundle to intent
			Bundle b = new Bundle ();
			b.putSerializable(Todoist.PROJECT_BUNDLE, p);
			intent.putExtra(Todoist.PROJECT_EXTRA, b);

			// Start new activity with result
			try {
				// Remembered so the PROJECT_EDIT_REQUEST result is written onto this same list
				// instance.
				currentProject = p;
				startActivityForResult(intent, PROJECT_EDIT_REQUEST);
			} catch (Exception e) {
				Toast.makeText(ProjectListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				Log.e(ProjectListActivity.class.getName(), e.getMessage());
			}

        	result = true;
            break;
        case DELETE_ID:
        	// confirm delete
        	deleteConfirmProject (type, info.packedPosition, p);
        	result = true;
            break;
        }
        return result;
	}

	private void deleteConfirmProject(final int type, final long packedPosition, final Project p) {
		// set and show dialog
		new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.delete_project)
		    .setMessage("Do you want to delete this project?")
		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// The server delete runs in the background and the local list changes
		        	// immediately. A failed delete is shown; the project is back at the next load.
		        	new DeleteProject ().execute(p);
		        	// Remove the project either from the subproject or top project
		        	if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
		        		projects.remove(p);
		        	} else {
		        		int groupPosition = ExpandableListView.getPackedPositionGroup (packedPosition);
		        		Project grandParent = projects.get(groupPosition);
		        		grandParent.getChildren().remove(p);
		        	}
		        	projectListAdapter.notifyDataSetChanged();
		        }
		    })
		    .setNegativeButton(R.string.no, null)
		    .show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// have we got the contents of the edit profile
		if (requestCode == PREFERENCES_REQUEST) {
			if (resultCode == RESULT_OK) {
				// If this is a results from the preferences menu and permission is OK, update the login
				Bundle extras = data.getExtras().getBundle(Todoist.LOGIN_EXTRA);
				// Update login contents
				login = (Login) extras.get(Todoist.LOGIN_BUNDLE);
			}
		} else if (requestCode == ITEM_LIST_REQUEST) {
			// The task list may have made new labels, which the next task list opened needs.
			new LabelReadAsyncTask().execute(login.api_token);
			// currentProject is set by startItemListActivity before the item list starts.
			if (currentProject == null) {
				Toast.makeText(ProjectListActivity.this, "current Project is null", Toast.LENGTH_SHORT).show();
			} else {
				if (data != null && data.getExtras() != null) {
					// getInt yields 0 if the count key is absent.
					int cacheCount = data.getExtras().getInt(Todoist.PROJECT_COUNT_EXTRA);
					currentProject.setCacheCount(cacheCount);
					projectListAdapter.notifyDataSetChanged();
				}
			}
		} else if (requestCode == PROJECT_ADD_REQUEST) {
			// A list made anew while the add screen was open loads the new project from the server.
			if (resultCode == RESULT_OK && projects != null) {
				// If this is a results from the add project
				Bundle b = data.getBundleExtra(Todoist.PROJECT_EXTRA);
				Project p = (Project) b.getSerializable(Todoist.PROJECT_BUNDLE);
				// A new project is always appended at top level, whatever its indent.
				projects.add(p);
				projectListAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == PROJECT_EDIT_REQUEST) {
			// A list made anew while the edit screen was open has no currentProject; it loads the
			// edit from the server after the update, which runs first.
			if (resultCode == RESULT_OK && currentProject != null) {
				// If this is a results from the edit project
				Bundle b = data.getBundleExtra(Todoist.PROJECT_EXTRA);
				Project p = (Project) b.getSerializable(Todoist.PROJECT_BUNDLE);
				// Only color, name and indent are copied onto the list's own instance, so the
				// adapter shows the change without replacing the object.
				currentProject.setColorIndex(p.getColorIndex());
				currentProject.setName(p.getName());
				currentProject.setIndent(p.getIndent());
				projectListAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == QUERY_LIST_REQUEST && resultCode == RESULT_OK) {
			// The query list returns RESULT_OK only to log out: hand it on
			setResult(RESULT_OK, data);
			finish();
		} else if (requestCode == QUERY_REQUEST) {
			if (resultCode == RESULT_OK) {
				String query = data.getExtras().getString(Todoist.QUERY_EXTRA);
				startQueryListActivity(query);
			}
	   }
	}

	/**
	 * Opens a project's tasks with its id, name, login and the label bundle, which may still be
	 * null. Sets currentProject so the returned cache count lands on it.
	 */
	private void startItemListActivity (Project p) {
		// Start the ItemListActivity
		Intent myIntent = new Intent (ProjectListActivity.this, ItemListActivity.class);
		// Add project id
		myIntent.putExtra(Todoist.PROJECT_ID_EXTRA, p.getId());
		myIntent.putExtra(Todoist.PROJECT_NAME_EXTRA, p.getName());

		// Add login bundle to intent
		Bundle bundle = new Bundle ();
		bundle.putSerializable(Todoist.LOGIN_BUNDLE, login);
		myIntent.putExtra(Todoist.LOGIN_EXTRA, bundle);

		// Add label map to intent
		myIntent.putExtra(Todoist.LABELS_EXTRA, labels);

		// Start new activity with result
		try {
			currentProject = p;
			startActivityForResult(myIntent, ITEM_LIST_REQUEST);
		} catch (Exception e) {
			Toast.makeText(ProjectListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(MainActivity.class.getName(), e.getMessage());
		}
	}

	/**
	 * Passes every top-level project and its direct children keyed by project id. Deeper levels
	 * are not walked, and a repeated id keeps the last project put.
	 */
	private void startQueryListActivity (String query) {
		// Start the QueryListActivity
		Intent myIntent = new Intent (ProjectListActivity.this, QueryListActivity.class);
		// Add query
		myIntent.putExtra(Todoist.QUERY_EXTRA, query);

		// Add login bundle to intent
		Bundle bundle = new Bundle ();
		bundle.putSerializable(Todoist.LOGIN_BUNDLE, login);
		myIntent.putExtra(Todoist.LOGIN_EXTRA, bundle);

		// Add projects to intent; before they have loaded the map stays empty
		Bundle projectBundle = new Bundle ();
		for (Project p : projects != null ? projects : new ArrayList<Project> ()) {
			projectBundle.putSerializable(p.getId(), p);
			for (Project subProject : p.getChildren()) {
				projectBundle.putSerializable(subProject.getId(), subProject);
			}
		}
		myIntent.putExtra(Todoist.PROJECT_MAP_EXTRA, projectBundle);

		// Add label map to intent
		myIntent.putExtra(Todoist.LABELS_EXTRA, labels);

		// Start new activity with result
		try {
			startActivityForResult(myIntent, QUERY_LIST_REQUEST);
		} catch (Exception e) {
			Toast.makeText(ProjectListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(MainActivity.class.getName(), e.getMessage());
		}
	}

	private ExpandableListView.OnChildClickListener projectListChildClickListener () {
		return new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition,
					long id) {
				// A child row always opens its subproject's tasks.
				Project p = projects.get(groupPosition).getChildren().get(childPosition);
				startItemListActivity(p);
				return true;
			}
		};

	}

	private ExpandableListView.OnGroupExpandListener projectListGroupExpandListener () {
		return new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(final int groupPosition) {
				// Open ItemListActivity if there is no children
				Project p = projects.get(groupPosition);
				// A group with no children opens its tasks on expand; a group with children only
				// expands.
				if (p.getChildren().size() <= 0) {
					startItemListActivity(p);
				}

			}
		};
	}

	@Override
	public void onBackPressed() {
		// Prepare the intent to return to the calling activity
		Intent intent = new Intent ();
		intent.putExtra(Todoist.LOGOUT_EXTRA, false);
		// RESULT_CANCELED with logout false tells the caller the user left without logging out.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Deletes params[0] only; the message of an AndroidException is shown.
	 */
	private class DeleteProject extends AsyncTask<Project, Void, Void> {
		String msg = null;

		@Override
		protected Void doInBackground(Project... params) {

			try {
				Project p = params[0];
				Todoist.deleteProject(p.getId(), login.api_token);
			} catch (AndroidException e) {
				Log.e(ProjectListActivity.class.getName(), e.getMessage());
				msg = e.getMessage();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (msg != null) {
				Toast.makeText(ProjectListActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Returns null when the label request fails, and that null is stored as labels.
	 */
	private class LabelReadAsyncTask extends AsyncTask<String, String, Bundle> {
		@Override
		protected Bundle doInBackground(String... params) {
			Bundle labels = null;
			try {
				labels = Todoist.getLabelsBundle(params[0]);
			} catch (AndroidException e) {
				Log.e(MainActivity.class.getName(), e.getMessage());
			}
			return labels;
		}

		@Override
		protected void onPostExecute(Bundle labels) {
			ProjectListActivity.this.labels = labels;
		}
	}

	/**
	 * Never returns null: on failure it returns an empty list, so the adapter and later projects
	 * lookups get a usable list, and shows why.
	 */
	private class ShowProjectList extends AsyncTask<Void, Void, List<Project>> {

		List<Project> lProjects = null;
		String msg = null;

		protected List<Project> doInBackground(Void... arg0) {
			try {
				lProjects = Todoist.getProjects(login.api_token);
			} catch (AndroidException e) {
				Log.e(ProjectListActivity.class.getName(), e.getMessage());
				msg = e.getMessage();
			} finally {
				// In finally so that a null returned by getProjects, not just an exception, also
				// becomes an empty list.
				if (lProjects == null) {
					lProjects = new ArrayList<Project> ();
				}
			}
			return lProjects;
		}

		protected void onPostExecute(final List<Project> result) {
			if (msg != null) {
				Toast.makeText(ProjectListActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
			projects = result;
	        // The adapter wraps the same list object as projects, so in-place edits appear after
	        // notifyDataSetChanged.
	        projectListAdapter = new ProjectListAdapter (mContext, result);
	        mList.setAdapter(projectListAdapter);
		}

	}

}
