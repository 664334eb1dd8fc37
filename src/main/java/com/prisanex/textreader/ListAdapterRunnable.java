package com.prisanex.textreader;

import android.widget.TextView;

class ListAdapterRunnable implements Runnable
{
     final FileListLoader owner;
     ListAdapterRunnable(FileListLoader owner)
     {
          this.owner = owner;
     }
     /**
      * Sets owner.activity.adapter as the list adapter each time this runnable executes.
      */
     public void run()
     {
		owner.activity.setListAdapter(owner.activity.adapter);
		// The custom title shows the folder, or the history's name.
		((TextView)owner.activity.findViewById(R.id.aa)).setText(owner.activity.isHistory ? owner.activity.getString(R.string.ap) : owner.activity.path);
     }
}
