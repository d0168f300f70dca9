/*
 * Shows one project's open tasks and its completed tasks in two lists, and lets the user add,
 * edit, delete, sort and clear them. onCreate reads the login, project and label bundle from the
 * launching intent and starts GetItems, which loads both lists off the UI thread and only then
 * builds the two adapters. Until that load succeeds, items, historyItems and adapter are null, so
 * the menu and list handlers depend on it having finished. Each network call runs in an AsyncTask
 * whose onPostExecute either updates the shared lists and refreshes the matching adapter or shows
 * the error as a toast. Edits are made in ItemEditActivity, and its result is copied back into
 * currentItem.
 */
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Collections;
import java.util.List;

public class ItemListActivity extends Activity {
	/**
	 * Open tasks, null until GetItems succeeds. The same list object is handed to adapter as its
	 * own list and to historyAdapter as its other list, so moves made by the adapters' completion
	 * tasks change it directly.
	 */
	private List<Item> items;
	/**
	 * Completed tasks, shared with both adapters in the same crossed way as items.
	 */
	private List<Item> historyItems;
	private Login login;
	private String projectId;
	private String projectName;
	/**
	 * Task last sent to the editor; onActivityResult copies the edited fields into this same
	 * object so its row changes in place.
	 */
	private Item currentItem;
	/**
	 * Label bundle given to both adapters and to the editor; LabelReadAsyncTask replaces it.
	 */
	private Bundle labels;
	private ItemListAdapter adapter;
	private ItemListAdapter historyAdapter;
	private ListView itemListView;
	private ListView historyListView;
	/**
	 * Context-menu ids; they may reuse the values of the options-menu ids below because each menu
	 * has its own handler.
	 */
	private static final int EDIT_ID = 0;
	private static final int DELETE_ID = 1;
	public static final int DELETE_TASK_ID = 1;
	private static final int ITEM_EDIT_REQUEST_CODE = 0;
	private static int SORT_BY_DATE_ID = 0;
	private static int SORT_BY_PRIORITY_ID = 1;
	private static int DELETE_HISTORY_ID = 2;
	private static int SHOW_HISTORY_ID = 3;

	private TextView itemTextViewHeader;
	private TextView historyTextViewHeader;
	/**
	 * Chooses which list and header pair is visible; the options menu also reads it to set the
	 * checked state of its show-history entry.
	 */
	private Boolean showHistory = false;
	private MenuItem showHistoryMenuItem;
	private MenuItem deleteHistoryMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before setContentView so the layout is inflated with it.
		Util.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_list);
		ImageButton b = (ImageButton) findViewById(R.id.AddItemButton);
		b.setOnClickListener(addItemButtonClickListener());
		b.setBackgroundResource(android.R.drawable.ic_menu_add);
		itemTextViewHeader = (TextView) findViewById(R.id.ItemTextViewHeader);
		itemListView = (ListView) findViewById(R.id.ItemListView);
		itemListView.setOnItemClickListener(itemListClickListener());
		this.registerForContextMenu(itemListView);
		historyListView = (ListView) findViewById(R.id.HistoryListView);
		historyTextViewHeader = (TextView) findViewById(R.id.HistoryTextViewHeader);
		// The Login is wrapped in its own bundle under LOGIN_EXTRA; startItemEditActivity wraps it
		// the same way for the editor.
		login = (Login) getIntent().getExtras().getBundle(Todoist.LOGIN_EXTRA).getSerializable(Todoist.LOGIN_BUNDLE);
		projectId = getIntent().getExtras().getString(Todoist.PROJECT_ID_EXTRA);
		projectName = getIntent().getExtras().getString(Todoist.PROJECT_NAME_EXTRA);
		labels = getIntent().getExtras().getBundle(Todoist.LABELS_EXTRA);
		TextView t = (TextView) findViewById(R.id.ItemTextViewHeader);
		t.setText(Util.formatText(projectName) + " " + getString(R.string.tasks));
		// Starts the load; the adapters and both lists only exist after it succeeds.
		new GetItems().execute(this);
		// Ads are requested only when running under the lite package name.
		if (getPackageName().equals("com.beltenor.todoistdroidlite")) {
			AdView mAdView = (AdView) findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest();
			adRequest.addKeyword("productivity tools");
			mAdView.loadAd(adRequest);
		}
		
	}

	private AdapterView.OnItemClickListener itemListClickListener() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes items directly because this list's adapter shows items in
				// order.
				Item item = items.get(position);
				startItemEditActivity(item);
			}
		};
	}

	
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, SORT_BY_DATE_ID, 0, R.string.menu_sort_by_date).setIcon(android.R.drawable.ic_menu_my_calendar);
	    menu.add(0, SORT_BY_PRIORITY_ID, 0, R.string.menu_sort_by_priority).setIcon(android.R.drawable.ic_menu_agenda);
	    // The two history entries are kept in fields so DeleteItemsAsyncTask can disable them
	    // later.
	    showHistoryMenuItem = menu.add(0, SHOW_HISTORY_ID, 0, R.string.menu_show_history);
	    showHistoryMenuItem.setCheckable(true);
	    // Following showHistory keeps the current view's check mark when invalidateOptionsMenu
	    // rebuilds the menu.
	    showHistoryMenuItem.setChecked(showHistory);
	    showHistoryMenuItem.setIcon(android.R.drawable.ic_menu_view);
	    // Both history entries start disabled when there are no completed tasks, or none loaded
	    // yet. DeleteItemsAsyncTask disables them again once history is cleared.
	    showHistoryMenuItem.setEnabled(historyItems != null && historyItems.size() > 0);
	    deleteHistoryMenuItem = menu.add(0, DELETE_HISTORY_ID, 0, R.string.menu_delete_history);
	    deleteHistoryMenuItem.setIcon(android.R.drawable.ic_menu_delete);
	    deleteHistoryMenuItem.setEnabled(historyItems != null && historyItems.size() > 0);
	    return true;
	  }
	    
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  // Returns true even for items it does not recognise. Before the tasks have loaded it does
		  // nothing.
		  if (item.getSubMenu() == null && items != null) {
			  if (item.getItemId() == SORT_BY_DATE_ID) {
				  // Sorting in place is enough because the adapter holds the same list object, so
				  // notifying redraws it in the new order.
				  Collections.sort(items, new DateComparator(login.sort_order));
				  adapter.notifyDataSetChanged();
			  } else if (item.getItemId() == SORT_BY_PRIORITY_ID) {
				  Collections.sort(items, new PriorityComparitor());
				  adapter.notifyDataSetChanged();
			  } else if (item.getItemId() == DELETE_HISTORY_ID) {
				  confirmDeleteHistory();
			  } else if (item.getItemId() == SHOW_HISTORY_ID) {
				  // Flips between the two views; only one header and list pair is ever visible
				  // after a toggle.
				  if (showHistory) {
					  showHistory = false;
					  historyListView.setVisibility(View.GONE);
					  historyTextViewHeader.setVisibility(View.GONE);
					  itemTextViewHeader.setVisibility(View.VISIBLE);
					  itemListView.setVisibility(View.VISIBLE);
					  item.setChecked(false);
					  item.setTitle("Show History");
				  } else {
					  showHistory = true;
					  historyListView.setVisibility(View.VISIBLE);
					  historyTextViewHeader.setVisibility(View.VISIBLE);
					  itemTextViewHeader.setVisibility(View.GONE);
					  itemListView.setVisibility(View.GONE);
					  item.setChecked(true);
					  item.setTitle("Hide History");
				  }
				  
			  }
		  }
	  	return true;
  }

	
	private void confirmDeleteHistory() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.delete_task)
		.setMessage(R.string.confirm_delete_history)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Passes the historyItems list itself, which DeleteItemsAsyncTask clears on
				// success.
				new DeleteItemsAsyncTask().execute(historyItems);
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}

	   @Override
		public void onCreateContextMenu(ContextMenu menu, View v,
		                                ContextMenu.ContextMenuInfo menuInfo) {
		    super.onCreateContextMenu(menu, v, menuInfo);
		    menu.setHeaderTitle("Task Menu");
		    menu.add(0, EDIT_ID, 0, R.string.menu_edit);
		    menu.add(0, DELETE_ID, 0, R.string.menu_delete);
		  }

		  @Override
		  public boolean onContextItemSelected(MenuItem menuItem) {
		   boolean handled = true;
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		    // info.position indexes items because the context menu is registered only on
		    // itemListView.
		    Item item = items.get(info.position);
		    switch (menuItem.getItemId()) {
		    	case EDIT_ID:
		    		startItemEditActivity(item);
		    		break;
		    	case DELETE_ID:
		    		confirmDelete(info.position, item);
		    		break;
		    	default:
		    		handled = false;
		    }
		    return handled;
		  }

		private void startItemEditActivity(Item item) {
			Intent intent = new Intent(this, ItemEditActivity.class);
			Bundle b = new Bundle();
			// Only one edit is tracked at a time: opening another task overwrites this reference.
			currentItem = item;
			b.putSerializable(Todoist.ITEM_BUNDLE, item);
			intent.putExtra(Todoist.ITEM_EXTRA, b);
			intent.putExtra(Todoist.LABELS_EXTRA, labels);
			b = new Bundle();
			b.putSerializable(Todoist.LOGIN_BUNDLE, login);
			intent.putExtra(Todoist.LOGIN_EXTRA, b);
			// A failure to start the editor is shown as a toast and logged instead of ending the
			// activity.
			try {
				startActivityForResult(intent, ITEM_EDIT_REQUEST_CODE);
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				Log.e(ItemListActivity.class.getName(), e.getMessage());
			}
		}
   
		private void confirmDelete(final int position,  final Item item) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.delete_task)
			.setMessage(R.string.confirm_delete_task)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new DeleteItemAsyncTask(position).execute(item.getId());
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		}
	    
		private View.OnClickListener addItemButtonClickListener() {
			return new View.OnClickListener() {
				public void onClick(View v) {
					EditText t = (EditText) findViewById(R.id.AddItemEditText);
					String content = t.getText().toString();
					// Empty input sends nothing. The field is cleared at once, before the request
					// finishes, and the arguments follow the order AddItemAsyncTask reads: project
					// id, token, content.
					if (!content.equals("")) {
						t.setText("");
						new AddItemAsyncTask().execute(projectId, login.api_token, content);
					}
				}
			};
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a successful return from the editor is applied; a cancel leaves currentItem as
			// it was.
			if (resultCode == Activity.RESULT_OK && requestCode == ITEM_EDIT_REQUEST_CODE) {
				Item item = (Item) data.getExtras().getBundle(Todoist.ITEM_EXTRA).get(Todoist.ITEM_BUNDLE);
				if (currentItem != null) {
					currentItem.setContent(item.getContent());
					currentItem.setPriority(item.getPriority());
					currentItem.setDateString(item.getDateString());
					currentItem.setDueDate(item.getDueDate());
					// The comparison must come before setLabels below, or both arrays would
					// already match. Example: old labels [a] and new labels [a, b] differ in
					// length, so the labels are read again.
					if (labelsChanged(item, currentItem)) {
						new LabelReadAsyncTask().execute(login.api_token);
					}
					currentItem.setLabels(item.getLabels());
					currentItem.setIndent(item.getIndent());
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Returns true when the lengths differ or any position holds a different label. The same
		 * labels in another order count as changed: ["1","2"] against ["2","1"] gives true.
		 */
		private boolean labelsChanged(Item fromItem, Item toItem) {
			boolean changed = false;
			if (fromItem.getLabels().length != toItem.getLabels().length) {
				changed = true;
			} else {
				for (int i=0; i < fromItem.getLabels().length; i++) {
					if (!fromItem.getLabels()[i].equals(toItem.getLabels()[i])) {
						changed = true;
					}
				}
			}
			return changed;
		}
		
		@Override
		public void onBackPressed() {
			Intent intent = new Intent();
			// The open-task count goes back to the caller even though the result is
			// RESULT_CANCELED; it is left out if the tasks never loaded.
			if (items != null) {
				intent.putExtra(Todoist.PROJECT_COUNT_EXTRA, items.size());
			}
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
		
		/**
		 * Takes the project id, the API token and the content, in that order. The content is kept
		 * so a failed request can restore it.
		 */
		private class AddItemAsyncTask extends AsyncTask<String, Void, Item>  {
			String msg = null;
			String content;

			@Override
			protected Item doInBackground(String... params) {
				Item item = null;
				content = params[2];
				try {
					item = Todoist.addItem(params[0], params[1], params[2]);
				} catch (AndroidException e) {
					Log.e(ItemListActivity.class.getName(), e.getMessage());
					msg = e.getMessage();
				}
				return item;
			}
			  
			@Override
			protected void onPostExecute(Item result) {
				// a failed request shows why and gives the typed task back to the field
				if (result == null) {
					Toast.makeText(ItemListActivity.this, msg, Toast.LENGTH_SHORT).show();
					((EditText) findViewById(R.id.AddItemEditText)).setText(content);
				} else {
					// The new task is appended at the end whatever sort is currently shown.
					items.add(result);
					adapter.notifyDataSetChanged();
					// a label named in the text may be new to the label bundle
					if (result.getLabels().length > 0) {
						new LabelReadAsyncTask().execute(login.api_token);
					}
				}
			}
			  
		}
		
		/**
		 * position is the index in items when the menu was opened; onPostExecute removes the task
		 * by its id, wherever a sort or an add has moved it since.
		 */
		public class DeleteItemAsyncTask extends AsyncTask<String, Void, Void> {
			String msg = null;
			String itemId;
			int position;
			DeleteItemAsyncTask(int position) {
				this.position = position;
			}
			@Override
			protected Void doInBackground(String... params) {
				// The id is kept for onPostExecute, which runs on the UI thread and finds the task
				// by it.
				itemId = params[0];
				try {
					Todoist.deleteItem(params[0], login.api_token);
				} catch (AndroidException e) {
					Log.e("ItemEditActivity", e.getMessage());
					msg = e.getMessage();
				}
				return null;
			}
			
			@Override
			  protected void onPostExecute(Void v) {
				// a failed delete is shown and the task stays
				if (msg != null) {
					Toast.makeText(ItemListActivity.this, msg, Toast.LENGTH_SHORT).show();
				} else {
					// Stopping right after the removal matters: continuing a for-each over a list
					// just modified would throw ConcurrentModificationException.
					for (Item item : items) {
						if (item.getId().equals(itemId)) {
							items.remove(item);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}
			  }
			  
		}

		/**
		 * Deletes all completed tasks in one request. The list passed in is historyItems itself.
		 */
		public class DeleteItemsAsyncTask extends AsyncTask<List<Item>, Void, String> {
			@Override
			protected String doInBackground(List<Item>... params) {
				String s = null;
				try {
					Todoist.deleteItems(params[0], login.api_token);
				} catch (AndroidException e) {
					Log.e(ItemListActivity.class.getName(), e.getMessage());
					s = e.getMessage();
				}
				return s;
			}
			
			
			@Override
			  protected void onPostExecute(String msg) {
				if (msg != null)
					Toast.makeText(ItemListActivity.this, msg, Toast.LENGTH_SHORT).show();
				else {
					// Clearing the shared list empties the history view, and both history menu
					// entries are disabled because nothing is left.
					historyItems.clear();
					historyAdapter.notifyDataSetChanged();
					showHistoryMenuItem.setEnabled(false);
					deleteHistoryMenuItem.setEnabled(false);
				}
			}
		}		
		
		/**
		 * The Context passed to execute is used to build the adapters.
		 */
		private class GetItems extends AsyncTask<Context, Void, Void> {

			Context context;
			String msg = null;

			@Override
			protected Void doInBackground(Context... params) {
				context = params[0];
				try {
					// Both lists must load for onPostExecute to build the adapters. If only the
					// second call fails, items is set but historyItems stays null, so the error is
					// shown and no adapter is built.
					items = Todoist.getUncompletedItems(projectId, login.api_token);
					historyItems = Todoist.getCompletedItems(projectId, login.api_token);
				} catch (AndroidException e) {
					msg =  e.getMessage();
					Log.e(ItemListActivity.class.getName(), e.getMessage());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (items != null && historyItems != null) {
					super.onPostExecute(result);
					// The adapters get the lists crossed: each one's other list is the opposite
					// view, so completing a task moves it into historyItems and uncompleting moves
					// it back into items.
					adapter = new ItemListAdapter(context, items, historyItems, labels, login);
					itemListView.setAdapter(adapter);
					historyAdapter = new ItemListAdapter(context, historyItems, items, labels, login);
					historyListView.setAdapter(historyAdapter);
					itemListView.requestFocus();
					EditText addItemEditText = (EditText) findViewById(R.id.AddItemEditText);
					// Focus moves to the list and the soft keyboard is hidden once the tasks are
					// shown.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(addItemEditText.getWindowToken(), 0);
					// a menu made before the load gets the history entries again
					invalidateOptionsMenu();
				} else {
					Toast.makeText(ItemListActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}	

		/**
		 * Reads every label again with the API token, after an add or an edit may have introduced
		 * a new one.
		 */
		public class LabelReadAsyncTask extends AsyncTask<String, String, Bundle> {
			@Override
			protected Bundle doInBackground(String... params) {
				// This local shadows the activity field; the field is replaced in onPostExecute.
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
				// Replaces the label bundle of the activity and of both lists. A failed read leaves
				// it null.
				labels = labelMap;
				adapter.setLabels(labelMap);
				historyAdapter.setLabels(labelMap);
			}
		}
		
}
