/*
 * Commits the rewritten history list on a background thread, so removing an entry does not block
 * the dialog callback on the disk write.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class HistoryCommitThread extends Thread
{
     final HistoryItemRemoveListener owner;
     final SharedPreferences.Editor editor;
     HistoryCommitThread(HistoryItemRemoveListener owner, SharedPreferences.Editor editor)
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
