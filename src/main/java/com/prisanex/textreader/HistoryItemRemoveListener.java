/*
 * Removes the selected file from the saved history and from the displayed list. It reads the
 * newline-separated "list" string and rebuilds it without the selected path. It commits the result
 * on a HistoryCommitThread, then drops the row at listPosition and refreshes the adapter. It
 * relies on selectedItem and listPosition, which HistoryLongClickListener sets.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class HistoryItemRemoveListener implements DialogInterface.OnClickListener
{
     final FileListLoader owner;
     HistoryItemRemoveListener(FileListLoader owner)
     {
          this.owner = owner;
     }
     public void onClick(DialogInterface dlg, int btn)
     {
		SharedPreferences p;
		p = owner.activity.getSharedPreferences("history", Context.MODE_PRIVATE);
		String s = p.getString("list", "");
		StringBuilder sb = new StringBuilder();
		// An empty stored list skips the loop, so an empty string is saved. For example, "a\nb\na"
		// with "a" selected becomes "b".
		if(s.length() > 0)
		{
			String []items = s.split("\n");
			// Every line equal to the selected path is dropped, duplicates too, and the kept lines
			// are joined by newlines.
			for(String item : items)
				if(item.compareTo(owner.activity.selectedItem.path) == 0)
					;
				else
				{
					if(sb.length() > 0)
						sb.append('\n');
					sb.append(item);
				}
		}

		SharedPreferences.Editor saver;
		saver = p.edit();
		saver.putString("list", sb.toString());
		new HistoryCommitThread(this, saver).start();

		// The row is removed by its list position rather than by path, so listPosition must still
		// match the entry that was long-pressed.
		owner.activity.files.remove(owner.activity.listPosition);
		owner.activity.adapter.notifyDataSetChanged();
     }
}
