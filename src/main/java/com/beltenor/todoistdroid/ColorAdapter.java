package com.beltenor.todoistdroid;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows each of Todoist.GetColors() as a row in its own colour. The position is the colour index
 * that Project.setColorIndex takes.
 */
public class ColorAdapter extends BaseAdapter {
	Context mContext;

	public ColorAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		return Todoist.GetColors().length;
	}

	@Override
	public Object getItem(int position) {
		return Todoist.GetColorString(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = new TextView(mContext);
		v.setText(Todoist.GetColorString(position));
		v.setTextColor(Color.BLACK);
		v.setBackgroundColor(Color.parseColor(Todoist.GetColorString(position)));
		v.setPadding(10, 10, 10, 10);
		return v;
	}
}
