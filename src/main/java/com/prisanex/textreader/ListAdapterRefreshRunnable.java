/*
 * Attaches the activity's current adapter to its list again. As a Runnable, it can be posted to
 * the UI thread.
 */
package com.prisanex.textreader;

class ListAdapterRefreshRunnable implements Runnable
{
     final FileListLoader owner;
     ListAdapterRefreshRunnable(FileListLoader owner)
     {
          this.owner = owner;
     }
     public void run()
     {

		owner.activity.setListAdapter(owner.activity.adapter);

	}
}
