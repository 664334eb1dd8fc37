/*
 * Commits the dont-save-pos edit on a separate thread, keeping the synchronous SharedPreferences
 * write off the thread that handled the change.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class DontSavePosCommitThread extends Thread
{
     final DontSavePosPreferenceListener owner;
     final SharedPreferences.Editor editor;

     DontSavePosCommitThread(DontSavePosPreferenceListener owner, SharedPreferences.Editor editor)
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
