/*
 * Commits the history-size edit in a separate thread, so the preference callback returns without
 * waiting for the synchronous SharedPreferences write.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class HistorySizeCommitThread extends Thread
{
     final HistorySizePreferenceListener owner;
     final SharedPreferences.Editor editor;
     HistorySizeCommitThread(HistorySizePreferenceListener owner, SharedPreferences.Editor editor)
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
