/*
 * Feeds an ExpandableListView with a two-level list of Project objects: each entry in the given
 * list is a group, and its getChildren() list supplies that group's child rows. Group and child
 * rows inflate the same project layout, showing the formatted name and a task-count badge coloured
 * by the project's colour string; child rows are also indented by their indent level. Ids are
 * plain positions, which matches hasStableIds reporting false.
 */
package com.beltenor.todoistdroid;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public class ProjectListAdapter extends BaseExpandableListAdapter {    
	Context mContext;
	private List<Project> projects;	
	
	public ProjectListAdapter(Context c,  List<Project> p) {
	       mContext = c;
	       projects = p;	       
	 }
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {		
		return projects.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {		
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {		
		Project project = projects.get(groupPosition).getChildren().get(childPosition);
		
		// A fresh row is inflated on every call and convertView is not reused, so no earlier row
		// state needs resetting.
		View v = View.inflate(mContext, R.layout.project, null);			       
		TextView projectName = (TextView) v.findViewById(R.id.ProjectName);
		projectName.setText(Util.formatText(project.getName()));
		
		 // Indent levels up to 2 keep the layout's own left padding; each level above 2 adds 30
		 // px, e.g. indent 4 gives a left padding of 60.
		 if (project.getIndent() > 2) {
			    int indent = project.getIndent() - 2;
			    v.setPadding(indent * 30, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
		 }
								
		TextView taskCount = (TextView) v.findViewById(R.id.TaskCount);
		// Counts of three or more digits, e.g. 120, get a fixed badge width of 30.
		if(project.getCacheCount() > 99) {
			taskCount.setWidth(30);
		}
		taskCount.setText("" + project.getCacheCount());
		
		// Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
		// every project needs a valid colour string.
		taskCount.setBackgroundColor(Color.parseColor(project.getColorString()));
		taskCount.setTextColor(Color.BLACK);
		
		return v;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {		
		return true;
	}

	@Override
	public int getChildrenCount(int groupPosition) {		
		return projects.get(groupPosition).getChildren().size();
	}

	@Override
	public Object getGroup(int groupPosition) {		
		return projects.get(groupPosition);
	}

	@Override
	public int getGroupCount() {		
		return projects.size();
	}

	@Override
	public long getGroupId(int groupPosition) {		
		return groupPosition;		
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {		
		Project project = projects.get(groupPosition);
		View v = View.inflate(mContext, R.layout.project, null);
	
		TextView projectName = (TextView) v.findViewById(R.id.ProjectName);
		projectName.setText(Util.formatText(project.getName()));
		
		TextView taskCount = (TextView) v.findViewById(R.id.TaskCount);
		// A name starting with '*' is shown without the asterisk, and its badge is a blank 10-wide
		// block instead of a count, e.g. '*Work' shows as 'Work'.
		if(project.getName().startsWith("*")){
			taskCount.setWidth(10);
			taskCount.setText(" ");
			projectName.setText(Util.formatText(project.getName().substring(1)));
		} else { 
			taskCount.setText("" + project.getCacheCount());
		}
		
		
		taskCount.setBackgroundColor(Color.parseColor(project.getColorString()));
		taskCount.setTextColor(Color.BLACK);
		
		return v;
	}

	@Override
	public boolean hasStableIds() {		
		return false;
	}	
   
}
