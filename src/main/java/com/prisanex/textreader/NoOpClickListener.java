/*
 * A dialog button listener that does nothing. Pressing a button that uses it only closes the
 * dialog.
 */
package com.prisanex.textreader;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener
{
     final FileListLoader owner;
     NoOpClickListener(FileListLoader owner)
     {
          this.owner = owner;
     }
     public void onClick(DialogInterface dlg, int btn)
     {
     }
}
