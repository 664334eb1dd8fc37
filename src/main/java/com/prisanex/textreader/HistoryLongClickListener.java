/*
 * Responds to a long press on a history row. It records the tapped FileEntry and its position on
 * the activity, puts the file name into the dialog builder, and shows the dialog.
 */
package com.prisanex.textreader;

import android.view.View;
import android.widget.AdapterView;

class HistoryLongClickListener implements AdapterView.OnItemLongClickListener
{
     final LongClickInstaller owner;
     HistoryLongClickListener(LongClickInstaller owner)
     {
          this.owner = owner;
     }
     public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
     {
		// With no dialog builder, nothing is recorded or shown.
		if(owner.owner.activity.dialogBuilder != null)
		{
			FileEntry e = (FileEntry)owner.owner.activity.getListAdapter().getItem(position);
			owner.owner.activity.selectedItem = e;
			owner.owner.activity.listPosition = position;
			owner.owner.activity.dialogBuilder.setMessage(owner.owner.activity.selectedItem.name);
			owner.owner.activity.dialogBuilder.show();
		}
		// The long click is reported as consumed in both cases, so no ordinary click handling
		// follows it.
		return true;
     }
}
