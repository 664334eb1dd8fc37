/*
 * Runs the commit of the back-key-menu edit on a separate thread, so the synchronous disk write of
 * SharedPreferences.Editor.commit() does not block the caller.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class BackKeyMenuCommitThread extends Thread
{
     final BackKeyMenuPreferenceListener owner;
     final SharedPreferences.Editor editor;
     BackKeyMenuCommitThread(BackKeyMenuPreferenceListener owner, SharedPreferences.Editor editor)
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
