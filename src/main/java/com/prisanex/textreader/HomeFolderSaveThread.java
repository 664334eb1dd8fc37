/*
 * Issues commit() on the supplied editor from a new thread, so the edits it carries reach disk
 * without blocking the thread that started it.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class HomeFolderSaveThread extends Thread
{
     final SettingsActivity owner;
     final SharedPreferences.Editor editor;

     HomeFolderSaveThread(SettingsActivity owner, SharedPreferences.Editor editor)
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
