/*
 * Commits the line-spacing edit on a separate thread, so the preference callback is not held up by
 * the blocking write to disk.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class LineSpacingCommitThread extends Thread
{
     final LineSpacingPreferenceListener owner;
     final SharedPreferences.Editor editor;
     LineSpacingCommitThread(LineSpacingPreferenceListener owner, SharedPreferences.Editor editor)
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
