package com.prisanex.textreader;

import android.content.DialogInterface;

/**
 * Does nothing, so a dialog button that uses it only closes the dialog.
 */
class NoOpClickListener implements DialogInterface.OnClickListener
{
     final ReaderActivity2 owner;
     NoOpClickListener(ReaderActivity2 owner)
     {
          this.owner = owner;
     }
     public void onClick(DialogInterface dlg, int btn)
     {
     }
}
