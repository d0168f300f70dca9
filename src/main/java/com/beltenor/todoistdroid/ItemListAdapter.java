/*
 * Binds a list of tasks to list rows and turns each row's checkbox into a server call. Each
 * adapter holds its own list plus the list of the opposite view. Checking or unchecking a task
 * sends it together with its deeper-indented sub-tasks in an AsyncTask, and on success they are
 * moved from the own list to the other one. Tasks whose date string starts with "ev" are not
 * moved: checking one asks the server for the updated task, which replaces the row.
 */
package com.beltenor.todoistdroid;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Item> items;
	/**
	 * Tasks move into this list after a successful complete or uncomplete; the activity passes the
	 * two lists crossed.
	 */
	private List<Item> otherItems;
	private Bundle labels;
	private Login login;

	ItemListAdapter(Context c, List<Item> items, List<Item> otherItems, Bundle labels, Login login) {
		mContext = c;
		this.items = items;
		this.otherItems = otherItems;
		this.labels = labels;
		this.login = login;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not the task id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Item item = items.get(position);
		View itemView;

		// Each call inflates a fresh row and ignores convertView, so the checkbox listener set
		// below is always bound to this position's task.
		itemView = View.inflate(mContext, R.layout.item, null);
		TextView content = (TextView) itemView.findViewById(R.id.content);
		content.setText(Util.formatText(item.getContent()));
		content.setTextColor(Todoist.getPriorityColor(item.getPriority(), mContext));
		// Links are made clickable only when the formatted text holds URL spans.
		URLSpan[] urls = content.getUrls();
		if (urls != null && urls.length > 0) {
			content.setLinksClickable(true);
			content.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// Indent 1 gets no padding, and each further level adds 30 pixels of left padding: indent
		// 3 gives 60.
		if (item.getIndent() > 1) {
			int indent = item.getIndent();
			itemView.setPadding((indent - 1) * 30, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
			
		}
		CheckBox checkBox =  (CheckBox)itemView.findViewById(R.id.ischecked);
		// Tasks whose content starts with "*" get no usable checkbox, so they cannot be completed
		// from the list.
		if (item.getContent().startsWith("*")) {
			checkBox.setVisibility(View.INVISIBLE);
		} else {
			checkBox.setChecked(item.getChecked());
			// The listener is attached after setChecked, so setting the initial state does not
			// fire a server call.
			checkBox.setOnCheckedChangeListener(checkedChangeListener(item.getId(), position, item));
		}
		ImageView recurringImageView = (ImageView) itemView.findViewById(R.id.RecurringImageView);
		// The prefix check ignores case, so "Ev" and "EV" also show the icon.
		if (item.getDateString().toLowerCase().startsWith("ev")) {
			recurringImageView.setVisibility(View.VISIBLE);
		} else {
			recurringImageView.setVisibility(View.GONE);
		}
		
		TextView dateString = (TextView)itemView.findViewById(R.id.datestring);
		if (item.getDueDate() != null) {
			dateString.setText(Util.getDateString(item, login));
			dateString.setTextColor(Util.getDateColor(item, login));
		} else {
			dateString.setVisibility(View.GONE);
		}
		// The label text comes from the current bundle, which setLabels replaces.
		SpannableString label = item.formatLabels(labels, false);
		TextView labelTextView =(TextView)itemView.findViewById(R.id.LabelTextView);
		if (label.length() > 0) {
			labelTextView.setText(label);
		} else {
			labelTextView.setVisibility(View.GONE);
		}
		return itemView;
	}

	private CompoundButton.OnCheckedChangeListener checkedChangeListener(final String itemId, final int position, final Item item) {
		return new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!item.getDateString().toLowerCase().startsWith("ev")){
					List<Item> list = new ArrayList<Item>();
					item.setChecked(isChecked);
					list.add(item);
					// Example: with indents [1, 2, 3, 1] and position 0 checked, positions 1 and 2
					// are collected and the loop stops at position 3.
					int indent = item.getIndent();
					// Collects the sub-tasks: the run of items right after this one indented deeper,
					// up to the first at its indent or less.
					for (int i = position + 1; i < items.size() && items.get(i).getIndent() > indent; i++) {
						items.get(i).setChecked(isChecked);
						list.add(items.get(i));
					}
					if (isChecked) {
						new CompleteAsyncTask().execute(list);
					} else {
						new UncompleteAsyncTask().execute(list);
					}
				} else {
					// Recurring tasks stay in this list; only their row is refreshed from the
					// server's answer.
					new UpdateRecurringDateAsyncTask(position).execute(item);
				}
			}
		};
	}

	void setLabels(Bundle labels) {
		this.labels = labels;
		notifyDataSetChanged();
	}

	  public void addItem(Item item) {
	    this.items.add(item);
	  }

	/**
	 * Sends the task and its sub-tasks as completed. On failure every sent task is unticked again.
	 */
	public class CompleteAsyncTask extends AsyncTask<List<Item>, Void, List<Item>>  {
		String msg = null;
		List<Item> sent;
		@Override
		protected List<Item> doInBackground(List<Item>... params) {
			sent = params[0];
			try {
				Todoist.completeItems(params[0], login.api_token);
			} catch (AndroidException e) {
				Log.e(ItemListAdapter.class.getName(), e.getMessage());
				msg = e.getMessage();
				return null;
			}
			return params[0];
		}
		  
		@Override
		protected void onPostExecute(List<Item> list) {
			if (list == null) {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				for (Item item : sent) {
					item.setChecked(false);
				}
				notifyDataSetChanged();
			} else {
				// The move happens only after the server call succeeds. On failure both lists stay
				// as they were, the boxes are unticked again and the message is shown.
				items.removeAll(list);
				otherItems.addAll(list);
				notifyDataSetChanged();
			}
		}		  
	}
	
	/**
	 * Mirror of CompleteAsyncTask for the history adapter: on success tasks move back to the open
	 * list, and on failure every sent task is ticked again.
	 */
	public class UncompleteAsyncTask extends AsyncTask<List<Item>, Void, List<Item>>  {
		String msg = null;
		List<Item> sent;
		@Override
		protected List<Item> doInBackground(List<Item>... params) {
			sent = params[0];
			try {
				Todoist.uncompleteItems(params[0], login.api_token);
			} catch (AndroidException e) {
				msg = e.getMessage();
				Log.e(ItemListAdapter.class.getName(), e.getMessage());
				return null;
			}
			return params[0];
		}
		 
		@Override
		protected void onPostExecute(List<Item> list) {
			if (list == null) {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				for (Item item : sent) {
					item.setChecked(true);
				}
				notifyDataSetChanged();
			} else {
				// Returned tasks are appended at the end of the other list, not at their former
				// place.
				items.removeAll(list);
				otherItems.addAll(list);
				notifyDataSetChanged();
			}
		}
		  
	}
	
	
	public class UpdateRecurringDateAsyncTask extends AsyncTask<Item, Void, Item>  {
		String msg = null;
		int position;
		public UpdateRecurringDateAsyncTask(int position) {
			this.position = position;
		}
		@Override
		protected Item doInBackground(Item... params) {
			try {
				// The server returns the task with its next date, which replaces the old object in
				// the list.
				return Todoist.updateRecurringDate(params[0], login.api_token);
			} catch (AndroidException e) {
				Log.e(ItemListAdapter.class.getName(), e.getMessage());
				msg = e.getMessage();
			}
			return null;
		}
		  
		@Override
		protected void onPostExecute(Item item) {
			if (item == null) {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			} else {
				// The task's row now, found by its id: a completion may have moved it since the box
				// was checked.
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).getId().equals(item.getId())) {
						items.set(i, item);
					}
				}
				notifyDataSetChanged();
			}
		}
		  
	}

}
