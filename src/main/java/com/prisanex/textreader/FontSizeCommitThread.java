/*
 * Commits the font-size edit prepared by FontSizePreferenceListener on its own thread, so the
 * synchronous disk write does not hold up the preference callback.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class FontSizeCommitThread extends Thread
{
     final FontSizePreferenceListener owner;
     final SharedPreferences.Editor editor;
     FontSizeCommitThread(FontSizePreferenceListener owner, SharedPreferences.Editor editor)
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
