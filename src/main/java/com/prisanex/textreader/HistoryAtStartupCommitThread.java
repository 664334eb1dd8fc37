/*
 * Runs commit() for the history-at-startup edit on its own thread, so the caller does not wait for
 * the synchronous preferences write.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class HistoryAtStartupCommitThread extends Thread
{
     final HistoryAtStartupPreferenceListener owner;
     final SharedPreferences.Editor editor;

     HistoryAtStartupCommitThread(HistoryAtStartupPreferenceListener owner, SharedPreferences.Editor editor)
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
