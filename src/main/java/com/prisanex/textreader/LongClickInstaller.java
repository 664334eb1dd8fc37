/*
 * Sets a HistoryLongClickListener on the activity's list view. Any Throwable raised while doing so
 * is ignored, and the list is then left without long-click handling.
 */
package com.prisanex.textreader;

class LongClickInstaller implements Runnable
{
     final FileListLoader owner;
     LongClickInstaller(FileListLoader owner)
     {
          this.owner = owner;
     }
     public void run()
     {
          try
          {
               owner.activity.getListView().setOnItemLongClickListener(new HistoryLongClickListener(this));
          }
          catch(Throwable t)
          {

		  }
	}
}
