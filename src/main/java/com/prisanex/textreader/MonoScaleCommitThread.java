/*
 * Commits the mono-scale edit on a background thread, so the synchronous SharedPreferences write
 * does not delay the preference callback.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class MonoScaleCommitThread extends Thread
{
     final MonoScalePreferenceListener owner;
     final SharedPreferences.Editor editor;
     MonoScaleCommitThread(MonoScalePreferenceListener owner, SharedPreferences.Editor editor)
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
