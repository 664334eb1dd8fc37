/*
 * Commits the tap-zones edit on its own thread, so the preference callback returns without waiting
 * for the synchronous write to disk.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class TapZonesCommitThread extends Thread
{
     final TapZonesPreferenceListener owner;
     final SharedPreferences.Editor editor;

     TapZonesCommitThread(TapZonesPreferenceListener owner, SharedPreferences.Editor editor)
     {
          this.owner = owner;
          this.editor = editor;

     }
     @Override
     public void run()
     {
          editor.commit();

     }
}
