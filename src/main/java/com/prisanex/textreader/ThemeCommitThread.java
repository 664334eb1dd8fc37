/*
 * Performs the theme commit on a separate thread, keeping the blocking SharedPreferences write off
 * the thread that handled the change.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class ThemeCommitThread extends Thread
{
     final ThemePreferenceListener owner;
     final SharedPreferences.Editor editor;

     ThemeCommitThread(ThemePreferenceListener owner, SharedPreferences.Editor editor)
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
