/*
 * Runs commit() for the page-fields edit on its own thread, keeping the synchronous disk write off
 * the thread that handled the change.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class PageFieldsCommitThread extends Thread
{
     final PageFieldsPreferenceListener owner;
     final SharedPreferences.Editor editor;
     PageFieldsCommitThread(PageFieldsPreferenceListener owner, SharedPreferences.Editor editor)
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
