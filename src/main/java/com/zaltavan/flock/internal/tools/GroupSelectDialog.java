/*
 * Shows a multi-choice AlertDialog of group names and reports the outcome through
 * OnGroupSelectFinishedCallback. The constructor fixes the selection array and show() builds and
 * displays the dialog. The item listener keeps groupsChecked in step with the ticks and enables
 * the Connect button only while at least one group is ticked. Pressing Connect hands onFinished a
 * comma-joined string of the ticked names plus the array, and cancelling calls onCancelled.
 */
package com.zaltavan.flock.internal.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zaltavan.flock.R;

public class GroupSelectDialog {
	
	public static interface OnGroupSelectFinishedCallback {
		public void onFinished(String groups_joined, boolean[] selected);
		
		public void onCancelled();
	}
	
	private Context mContext;
	
	private String title;
	private String[] groups;
	
	public boolean[] groupsChecked;
	
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	
	private OnGroupSelectFinishedCallback callback = null;
	
	public GroupSelectDialog(Context context, String title, String[] groups, boolean[] pre_selected, OnGroupSelectFinishedCallback cb) {
		mContext = context;
		this.title = title;
		this.groups = groups;
		// The caller's array is kept by reference, not copied, so ticks change it in place; it
		// must be at least as long as groups.
		groupsChecked = pre_selected;
		callback = cb;
		
		if (groupsChecked == null) {
			groupsChecked = new boolean[groups.length];
			if (groups.length > 0) {
				groupsChecked[0] = true; // check first item by default
			}
		}
	}
	
	public void show() {
		builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setMultiChoiceItems(groups, groupsChecked, new DialogInterface.OnMultiChoiceClickListener() {
			
			/* CHECKING SELECTED GROUPS */
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				groupsChecked[which] = isChecked;
												
				// ensure that at least one group is selected
				boolean disable_button_connect = true;
				for (int i = 0; i < groups.length; i++) {
					if (groupsChecked[i]) {
						disable_button_connect = false;
					}
				}
				// The positive button is the Connect button; dialog is set by show() before any
				// click can arrive.
				GroupSelectDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!disable_button_connect);
			}
		});
		
		
		/* PRESSING CONNECT BUTTON */
		builder.setPositiveButton(mContext.getString(R.string.connect), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// connect to the selected groups
				String groups_join = "";
				for (int i = 0; i < groups.length; i++) {
					if (groupsChecked[i] == true) {
						// Each ticked name is followed by a comma, trailing one included: groups
						// {a, b, c} with ticks {true, false, true} give "a,c,".
						groups_join += groups[i] + ",";
					}
				}
				
				if (callback != null) { callback.onFinished(groups_join, groupsChecked); }
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) { callback.onCancelled(); }
			}
		});
		
		dialog = builder.create();
		
		boolean disable_button_connect = true;
		for (int i = 0; i < groups.length; i++) {
			if (groupsChecked[i]) {
				disable_button_connect = false;
			}
		}	
		dialog.show();
		// The button only exists once the dialog is shown, so enabling must come after show(); it
		// starts disabled when nothing was preselected.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!disable_button_connect);
	}
}
