/*
 * Carries a list position fixed at construction and selects that row in the activity's list when
 * run. This lets the selection be posted to another thread.
 */
package com.prisanex.textreader;

class SelectionRunnable implements Runnable
{
     final FileListLoader owner;
     final int position;
     SelectionRunnable(FileListLoader owner, int position)
     {
          this.owner = owner;
          this.position = position;
     }
     public void run()
     {
		owner.activity.setSelection(position);
     }
}
