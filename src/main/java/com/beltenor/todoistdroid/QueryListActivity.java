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
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class QueryListActivity extends Activity { 
	
    /**
     * Context menu ids; options and context menu selections arrive in separate callbacks, so these
     * may equal the option ids below.
     */
    private static final int EDIT_ID = 0;
    private static final int DELETE_ID = Menu.FIRST;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
     * by these three distinct values.
     */
    private static final int ITEM_EDIT_REQUEST_CODE = 0;
    public static final int HELP_ID = Menu.FIRST + 1;
    public static final int PREFERENCES_ID = Menu.FIRST;
    private static int PROJECT_LIST_ID = 0;  
    private static final int PREFERENCES_REQUEST = 1;
    private static final int PROJECT_LIST_REQUEST = 2;
    private static int ABOUT_ID = Menu.FIRST + 2; 
    private static final int LOGOUT_ID = Menu.FIRST + 3;
    
    private Login login = new Login();
    Bundle labels;
    /**
     * The task last clicked or long-pressed; it is the very object held inside mQueries, so edits
     * copied into it in onActivityResult show up in the list.
     */
    Item currentItem = null;
    
    ExpandableListView mList;
    private QueryListAdapter mAdapter;
    List<Query> mQueries;
    Context mContext;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// The theme is applied before super.onCreate and setContentView so the inflated views pick
    	// it up.
    	Util.setActivityTheme(this);
    	
    	super.onCreate(savedInstanceState);    	
    	
    	setContentView(R.layout.query_list);
    	mContext = this;
    	
        mList = (ExpandableListView) findViewById(R.id.QueryListView);
        mList.setOnChildClickListener(queryListChildClickListener());
        registerForContextMenu(mList);
        
        // The launching intent must carry both the login bundle and the query string extras.
        Bundle bundle = getIntent().getExtras().getBundle(Todoist.LOGIN_EXTRA);
        login = (Login)bundle.getSerializable(Todoist.LOGIN_BUNDLE);            
        String queryString = getIntent().getExtras().getString(Todoist.QUERY_EXTRA);                  
        // Labels load in parallel with the query; whichever finishes second, the adapter still
        // receives them (see LabelReadAsyncTask and QueryAsyncTask).
        new LabelReadAsyncTask().execute(login.api_token);
        
        // expand "today" and "Ndays" tokens into quoted date strings
        StringTokenizer st = new StringTokenizer(URLDecoder.decode(queryString), ",");
        StringBuffer sb = new StringBuffer();
		// After URL-decoding, each comma-separated token becomes one or more quoted terms: the
		// token equal to QUERY_TODAY becomes today's date in QUERY_DATE_FORMAT, a token ending in
		// days expands to consecutive dates from today, and anything else is quoted as it is. For
		// example 'x,3days' yields "x" followed by the quoted dates for today and the next two
		// days, all comma-separated with no trailing comma.
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			if(token.equals(Todoist.QUERY_TODAY)) {
				SimpleDateFormat sdf = new SimpleDateFormat(Todoist.QUERY_DATE_FORMAT);
				sb.append("\"" + sdf.format(new Date()) + "\"");
			} else if (token.endsWith("days")) {
				SimpleDateFormat sdf = new SimpleDateFormat(Todoist.QUERY_DATE_FORMAT);
				Calendar c = Calendar.getInstance();				
				// The day count is taken from the token's first character, so the token must start
				// with a digit or parseInt throws NumberFormatException.
				int numDays = Integer.parseInt(token.substring(0, 1));								
				for(int i = 0; i < numDays; i++) {					
					if(i != 0) {
						sb.append(",");
					}					
					sb.append("\"" + sdf.format(c.getTime()) + "\"");
					c.add(Calendar.DATE, 1);
				}
			} else {
				sb.append("\"" + token + "\"");
			}			
			if( st.hasMoreElements() ) {
				sb.append(",");
			}
		}					                       
        new QueryAsyncTask().execute(sb.toString());    
        
    }    
       
	private ExpandableListView.OnChildClickListener queryListChildClickListener(){
	       return new ExpandableListView.OnChildClickListener() { 
	           @Override
	           public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {        	   
	        	   		        	   
	        	   // Group and child positions index mQueries directly, matching the positions the
	        	   // adapter was built from.
	        	   Item item = mQueries.get(groupPosition).getItems().get(childPosition);
	        	   currentItem = item;
	        	   startItemEditActivity(item);
	        	   return true;
	          }
	       };
	}
	          
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {  
        // Option ids are PROJECT_LIST_ID 0 and Menu.FIRST through Menu.FIRST + 3 for the rest, so
        // all five are distinct.
        menu.add(0, PROJECT_LIST_ID, 0, R.string.menu_project_list).setIcon(android.R.drawable.ic_menu_view);
        menu.add(0, PREFERENCES_ID, 0, R.string.preferences).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, HELP_ID, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, LOGOUT_ID, 0, R.string.logout).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, ABOUT_ID, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    if (!item.hasSubMenu())
	    {
		    // Logging out hands RESULT_OK with LOGOUT_EXTRA set to true back to the caller and
		    // closes this screen.
		    if (item.getItemId() == LOGOUT_ID) {
		    	Intent intent = new Intent();			    
		        intent.putExtra(Todoist.LOGOUT_EXTRA, true);
		        setResult(RESULT_OK, intent);
		    	finish();		    	    	
		    } else if (item.getItemId() == PROJECT_LIST_ID) { 
	    		   launchProjectListActivity(login);
	    	} else if (item.getItemId() == HELP_ID) {
	    		Intent myIntent = new Intent(this, HelpActivity.class);	            
				myIntent.putExtra(Todoist.HELP_EXTRA,Todoist.HELP_EXTRA_MAIN);											
				try {
					startActivity(myIntent);					
				} catch (Exception e) {
					Log.e(MainActivity.class.getName(), e.getMessage());
				}
			} else if (item.getItemId() == PREFERENCES_ID) {
		    	
		    	Intent myIntent = new Intent(this, PreferencesActivity.class);	    	          
			    	          
			    Bundle b = new Bundle();
			    b.putSerializable(Todoist.LOGIN_BUNDLE, login);
			    		    	   				
				myIntent.putExtra(Todoist.LOGIN_EXTRA, b);
				try {					
				    startActivityForResult(myIntent, PREFERENCES_REQUEST);
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();		    					
					Log.e(ProjectListActivity.class.getName(), e.getMessage());
				}
		    } else if(item.getItemId() == ABOUT_ID) {				    			    
		    	Intent aboutIntent = new Intent(this, AboutActivity.class);			    
		        startActivity(aboutIntent);		    	
		    }		    	    	
		}		
		// Every selection is reported as handled, including ids not matched above.
		return true;		
	}
    
    private void launchProjectListActivity(Login login) {
	    Intent myIntent = new Intent(this, ProjectListActivity.class);
	          
	    Bundle b = new Bundle();
	    b.putSerializable(Todoist.LOGIN_BUNDLE, login);
	    		    	   				
		myIntent.putExtra(Todoist.LOGIN_EXTRA, b);
		try {
			// Started for a result so that a logout from the project list can be passed on in
			// onActivityResult.
			startActivityForResult(myIntent, PROJECT_LIST_REQUEST);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e(MainActivity.class.getName(), e.getMessage());
		}	       
	}
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
    	super.onCreateContextMenu(menu, v, menuInfo);
    	menu.setHeaderTitle("Task Menu"); 
    	menu.add(0, EDIT_ID, 0, R.string.menu_edit);
        menu.add(0, DELETE_ID, 0, R.string.menu_delete);
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();
		Item item = null;
		int groupPosition = 0;
		int childPosition = 0;
		
        // Long-pressing a group header offers no action; only child rows resolve to an item.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            return false;
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        	long packedPosition = info.packedPosition;
            groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            childPosition = ExpandableListView.getPackedPositionChild(packedPosition);            
            item = mQueries.get(groupPosition).getItems().get(childPosition);
            // Stored so that the edit result in onActivityResult is copied into this item.
            currentItem = item;
        }
        
        switch (menuItem.getItemId()) {
			case EDIT_ID:
				startItemEditActivity(item);
				return true;
			case DELETE_ID:
				// The positions are passed along so the row can be removed once the server delete
				// succeeds.
				confirmDeleteItem(groupPosition, childPosition, item);
				return true;
		}
		return false;
	}
	
	
	private void startItemEditActivity(Item item) {
		Intent intent = new Intent(this, ItemEditActivity.class);
        
		Bundle itemBundle = new Bundle();
		itemBundle.putSerializable(Todoist.ITEM_BUNDLE, item);
		intent.putExtra(Todoist.ITEM_EXTRA, itemBundle);
		// labels may still be null here if the label load has not finished or has failed.
		intent.putExtra(Todoist.LABELS_EXTRA, labels);
       
		Bundle loginBundle = new Bundle();
		loginBundle.putSerializable(Todoist.LOGIN_BUNDLE, login);
		intent.putExtra(Todoist.LOGIN_EXTRA, loginBundle);
		
		try {					
	        startActivityForResult(intent, ITEM_EDIT_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();		    					
			Log.e(QueryListActivity.class.getName(), e.getMessage());
		}
		
	}
	
	private void confirmDeleteItem(final int groupPosition, final int childPosition, final Item item) {
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.delete_task)
        .setMessage(R.string.confirm_delete_task)
        .setPositiveButton(R.string.delete_task, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// the task removes the item from the list once the delete has run
            	new DeleteItemAsyncTask(groupPosition, childPosition).execute(item.getId());
            }
        })
       .setNegativeButton(R.string.no, null)       
       .show();
	}
	
	/**
	 * Positions are captured when the user confirms. The row is removed on the UI thread once the
	 * background call has succeeded; a failure is shown and the row stays.
	 */
	public class DeleteItemAsyncTask extends AsyncTask<String, Void, Void>  {
		
		/**
		 * Non-null only when the server call failed; onPostExecute uses it to choose between
		 * showing the error and removing the row.
		 */
		String msg = null;
		int groupPosition;
		int childPosition;
		
		DeleteItemAsyncTask(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}
		
		@Override
		protected Void doInBackground(String... params) {	    	
		    try {
		    	Todoist.deleteItem(params[0], login.api_token);
		    } catch (AndroidException ae) {
		    	Log.e("ItemEditActivity", ae.getLocalizedMessage());
		    	msg = ae.getMessage();
		    }
		    	    
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {							
			if (msg != null) {
				Toast.makeText(QueryListActivity.this, msg, Toast.LENGTH_SHORT).show();
			} else {
				// Runs on the UI thread, so changing mQueries and notifying the adapter here keeps
				// list and adapter in step.
				mQueries.get(groupPosition).getItems().remove(childPosition);
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
		 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled screens leave everything unchanged; only RESULT_OK results are handled.
		if (resultCode == RESULT_OK) {
			if(requestCode == PREFERENCES_REQUEST) {
				if (resultCode == RESULT_OK) {
			        Bundle loginBundle = data.getExtras().getBundle(Todoist.LOGIN_EXTRA);	
					// The preferences screen may return a changed login, whose api_token later
					// background calls then use.
					login = (Login) loginBundle.get(Todoist.LOGIN_BUNDLE);
				}
			} else if (requestCode == ITEM_EDIT_REQUEST_CODE) {					
				Bundle returnBundle = data.getExtras().getBundle(Todoist.ITEM_EXTRA);	
		        Item item = (Item) returnBundle.get(Todoist.ITEM_BUNDLE); 
		        // Fields are copied into the existing object rather than replacing it, because
		        // mQueries and the adapter hold that object.
		        currentItem.setContent(item.getContent());
		        currentItem.setPriority(item.getPriority());
		        currentItem.setDateString(item.getDateString());
		        currentItem.setDueDate(item.getDueDate());	        
		        // The comparison must run before setLabels below, otherwise both sides would hold
		        // the same labels and no reload would happen.
		        if(labelsChanged(item, currentItem)) {
		        	new LabelReadAsyncTask().execute(login.api_token); 
				}
		        currentItem.setLabels(item.getLabels());
		       				
				mAdapter.notifyDataSetChanged();
			} else if (requestCode == PROJECT_LIST_REQUEST) {
				// The project list returns RESULT_OK only to log out: hand it on
				setResult(RESULT_OK, data);
				finish();
			}
		}		
	}
	
	 /**
	  * Reports a change when the label arrays differ in length or at any position; e.g. [a]
	  * against [a, b] is a change, and the same labels in another order also count as one. Both
	  * arrays must be non-null.
	  */
	 private boolean labelsChanged(Item fromItem, Item toItem) {
			
			boolean changed = false;
			if(fromItem.getLabels().length != toItem.getLabels().length) {
				changed = true;
			} else {
				for(int i = 0; i < fromItem.getLabels().length; ++i) {
					if(!fromItem.getLabels()[i].equals(toItem.getLabels()[i])) {
						changed = true;
					}
				}
			}
						
			return changed;
	}   
	
	/**
	 * Loads the labels bundle with the api token passed to execute; on failure the error is logged
	 * and null is returned.
	 */
	public class LabelReadAsyncTask extends AsyncTask<String, String, Bundle> {

		@Override
		protected Bundle doInBackground(String... params) {
			Bundle labels = null; 
			
            try {
		    	labels = Todoist.getLabelsBundle(params[0]);	                	        				    
			} catch (AndroidException e) {				
				Log.e(ItemListAdapter.class.getName(), e.getMessage());
			}
							
			return labels;
		}

		@Override
		protected void onPostExecute(Bundle labelMap) {
			// On failure this stores null and replaces any labels loaded earlier, in the list too.
			labels = labelMap;			 
			// mAdapter is null until the query task finishes; in that case the stored field is
			// handed to the adapter's constructor instead.
			if (mAdapter != null) {
				mAdapter.setLabels(labelMap);
			}
		}	
	}
	
	private class QueryAsyncTask extends AsyncTask<String, String, List<Query>> {
		
		@Override
		protected List<Query> doInBackground(String... params) {
			// Stays null when the query call fails, which onPostExecute treats as nothing to show.
			List<Query> lQueries=null;
		    try {
				lQueries = Todoist.query(login.api_token, params[0]);
			} catch (AndroidException e) {
				Log.e(QueryListActivity.class.getName(), e.getMessage());
			}
			
			return lQueries;
		}
		
		@Override
		protected void onPostExecute(List<Query> lQueries) {
			if(lQueries != null) {
				// get the project colors
				for(Query query : lQueries) {
					// viewall groups are per project and carry a project id, used to look up the
					// Project in PROJECT_MAP_EXTRA and take its colour; the map must hold every
					// such id or p is null.
					if(query.getType().equals(Query.VIEWALL_TYPE)) {
						Bundle projectBundle = getIntent().getExtras().getBundle(Todoist.PROJECT_MAP_EXTRA);
						Project p = (Project) projectBundle.get(query.getId());
						query.setColor(p.getColorString());
					}
				}
				
				// mQueries is set before the adapter so click and context handlers index the same
				// list the adapter shows.
				mQueries = lQueries;		
				
				mAdapter = new QueryListAdapter(mContext, mQueries, login.api_token, login, labels);
			    mList.setAdapter(mAdapter);
			}
		}
		
	}

}
