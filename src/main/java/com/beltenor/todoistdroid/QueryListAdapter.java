/*
 * Shows a list of queries as an expandable list, with one group row per query and one child row
 * per item in that query's item list. Each child row shows the item's content, priority colour,
 * indent, check state, recurrence icon, due date and labels. Ticking a child's checkbox starts a
 * background task. Recurring items (date string starting with "ev", any case) get a new date from
 * the server, and the result replaces the entry in the query's list on the main thread. Other
 * items are marked completed or uncompleted, and their strike-through is toggled at once. The
 * query list and the labels bundle are shared by every row; setLabels makes the list redraw so
 * labels are formatted again.
 */
package com.beltenor.todoistdroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.AndroidException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class QueryListAdapter extends BaseExpandableListAdapter {
	private List<Query> queries;
	private Context mContext;
	private Login login;
	private Bundle labels;

	public QueryListAdapter(Context c, List<Query> q, String api_token,
			Login l, Bundle labs) {
		mContext = c;
		queries = q;
		login = l;
		labels = labs;
	}

	/**
	 * Replaces the bundle that formatLabels reads and asks the list to redraw, so existing rows
	 * show the new labels.
	 */
	void setLabels(Bundle labels) {
		this.labels = labels;
		notifyDataSetChanged();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return queries.get(groupPosition).getItems().get(
				childPosition);
	}

	/**
	 * Ids are plain positions and change when items move, which matches hasStableIds returning
	 * false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Item item = queries.get(groupPosition).getItems()
				.get(childPosition);
		// A fresh row is inflated on every call and convertView is not reused, so each row starts
		// from the layout defaults for padding, visibility and paint flags.
		View v = View.inflate(mContext, R.layout.item, null);
		TextView contentTextView = (TextView) v.findViewById(R.id.content);
		contentTextView.setText(Util.formatText(item.getContent()));
		contentTextView.setTextColor(Todoist.getPriorityColor(
				item.getPriority(), mContext));

		// Indent 1 gets no extra padding, and each further level adds 30 pixels on the left; for
		// example, indent 3 gives (3 - 1) * 30 = 60.
		if (item.getIndent() > 1) {
			int indent = item.getIndent();
			v.setPadding((indent - 1) * 30, v.getPaddingTop(),
					v.getPaddingRight(), v.getPaddingBottom());
		}

		CheckBox is_checked = (CheckBox) v.findViewById(R.id.ischecked);

		// Items whose content starts with "*" get no visible checkbox and no listener, so they
		// cannot be ticked; INVISIBLE still keeps the checkbox's space in the layout.
		if (item.getContent().startsWith("*")) {
			is_checked.setVisibility(View.INVISIBLE);
		} else {

			// The stored state is set before the listener is attached, so restoring it does not
			// fire a server call.
			is_checked.setChecked(item.getChecked());
			// a completed task's row looks as it did right after its tick
			if (item.getChecked()) {
				contentTextView.setPaintFlags(contentTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			is_checked
					.setOnCheckedChangeListener(this.checkedChangeListener(item,
							contentTextView, groupPosition, childPosition));
		}

		ImageView recurringImageView = (ImageView) v
				.findViewById(R.id.RecurringImageView);
		// The same "ev" test is used in the listener to send these items to the recurring-date
		// update.
		if (item.getDateString().toLowerCase().startsWith("ev")) {
			recurringImageView.setVisibility(View.VISIBLE);
		} else {
			recurringImageView.setVisibility(View.GONE);
		}
		TextView dateStringTextView = (TextView) v
				.findViewById(R.id.datestring);
		// Without a due date, the date view keeps its layout default text.
		if (item.getDueDate() != null) {
			dateStringTextView.setText(Util.getDateString(item, login));
			dateStringTextView.setTextColor(Util.getDateColor(item, login));
		}

		// Labels are drawn only when the first entry is non-null and non-empty; an array holding a
		// single empty string shows nothing.
		if (item.getLabels() != null && item.getLabels().length > 0
				&& item.getLabels()[0] != null
				&& item.getLabels()[0].length() > 0) {
			SpannableString labels_text = item.formatLabels(labels, false);

			TextView labelTextView = (TextView) v.findViewById(R.id.LabelTextView);
			labelTextView.setText(labels_text);
		}

		return v;
	}

	public int getChildrenCount(int groupPosition) {
		return queries.get(groupPosition).getItems().size();
	}

	public Object getGroup(int groupPosition) {
		return queries.get(groupPosition);
	}

	public int getGroupCount() {
		return queries.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String queryName = queries.get(groupPosition).getName();
		View v = View.inflate(mContext, R.layout.project, null);
		TextView queryNameTextView = (TextView) v.findViewById(R.id.ProjectName);
		queryNameTextView.setText(Util.formatText(queryName));

		// Only VIEWALL-type queries show the TaskCount view, painted with the query's colour
		// string as parsed by Color.parseColor. Other types hide the view but keep its space.
		if (queries.get(groupPosition).getType().equals(Query.VIEWALL_TYPE)) {
			TextView viewAllTextView = (TextView) v.findViewById(R.id.TaskCount);
			String colorString = queries.get(groupPosition)
					.getColor();

			viewAllTextView.setBackgroundColor(Color.parseColor(colorString));
			viewAllTextView.setTextColor(Color.BLACK);
		} else {
			TextView taskCountTextView = (TextView) v.findViewById(R.id.TaskCount);
			taskCountTextView.setVisibility(View.INVISIBLE);
		}

		return v;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Captures the item, its text view and its positions for one row; the positions are used later
	 * by the recurring update to replace the list entry.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener(
			final Item item, final TextView contentTextView,
			final int groupPosition, final int childPosition) {
		final String itemId = item.getId();
		CompoundButton.OnCheckedChangeListener oncheck = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// For recurring items the local checked flag is not changed here; once the task
				// finishes, the list redraws from whichever item is then stored.
				if (item.getDateString().toLowerCase().startsWith("ev")) {
					new UpdateRecurringDateAsyncTask(groupPosition,
							childPosition).execute(item);
				} else {
					// The local flag changes before the request finishes, so a redraw shows the
					// new state even if the server call fails, since failures are only logged.
					item.setChecked(isChecked);
					if (!isChecked) {
						new UncompleteAsyncTask().execute(itemId);

						int flags = contentTextView.getPaintFlags();

						flags = flags & ~Paint.STRIKE_THRU_TEXT_FLAG;
						contentTextView.setPaintFlags(flags);
					} else {
						new CompleteAsyncTask().execute(itemId);

						int flags = contentTextView.getPaintFlags();

						flags = flags | Paint.STRIKE_THRU_TEXT_FLAG;
						contentTextView.setPaintFlags(flags);
					}
				}

			}
		};
		return oncheck;
	}

	/**
	 * Completes the item whose id is params[0]; errors are logged and nothing is shown to the
	 * user.
	 */
	public class CompleteAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				Todoist.completeItem(params[0], login.api_token);
			} catch (AndroidException e) {
				Log.e(ItemListAdapter.class.getName(), e.getMessage());
			}

			return null;
		}

		protected void onPostExecute(Void result) {

		}

	}

	public class UncompleteAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				Todoist.uncompleteItem(params[0], login.api_token);
			} catch (AndroidException e) {
				Log.e(ItemListAdapter.class.getName(), e.getMessage());
			}
			return null;
		}

		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Fetches the updated item off the main thread, then writes it into the query's list at the
	 * captured positions on the main thread.
	 */
	public class UpdateRecurringDateAsyncTask extends
			AsyncTask<Item, Void, Item> {

		int groupPosition, childPosition;

		public UpdateRecurringDateAsyncTask(int group, int child) {
			groupPosition = group;
			childPosition = child;
		}

		@Override
		protected Item doInBackground(Item... params) {
			Item newItem = null;
			try {
				newItem = Todoist.updateRecurringDate(params[0],
						login.api_token);
			} catch (AndroidException e) {
				Log.e(ItemListAdapter.class.getName(), e.getMessage());
			}

			return newItem;
		}

		protected void onPostExecute(Item newItem) {
			// keep the old item when the update failed
			if (newItem != null) {
				queries.get(groupPosition).getItems().set(childPosition,
						newItem);
			}

			// The redraw runs whether or not the update succeeded, so the row is rebuilt from the
			// stored item and its checkbox is reset to that item's state.
			QueryListAdapter.this.notifyDataSetChanged();
		}
	}

}
