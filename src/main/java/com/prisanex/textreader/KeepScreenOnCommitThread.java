/*
 * Performs the keep-screen-on commit on its own thread, so the synchronous write to the "profile"
 * preferences stays off the caller's thread.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class KeepScreenOnCommitThread extends Thread
{
     final KeepScreenOnPreferenceListener owner;
     final SharedPreferences.Editor editor;

     KeepScreenOnCommitThread(KeepScreenOnPreferenceListener owner, SharedPreferences.Editor editor)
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
