/*
 * Writes a pending chars-backwards edit to disk by calling commit() on its own thread, so the
 * caller does not wait for the synchronous write to finish.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class CharsBackwardsCommitThread extends Thread
{
     final CharsBackwardsPreferenceListener owner;
     final SharedPreferences.Editor editor;
     CharsBackwardsCommitThread(CharsBackwardsPreferenceListener owner, SharedPreferences.Editor editor)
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
