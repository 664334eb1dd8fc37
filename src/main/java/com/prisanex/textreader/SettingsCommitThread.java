/*
 * Commits the editor given by InactiveListDismissListener on a separate thread, keeping commit()'s
 * synchronous disk write off the caller's thread.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class SettingsCommitThread extends Thread {
    final SharedPreferences.Editor editor;
    final InactiveListDismissListener owner;

    SettingsCommitThread(InactiveListDismissListener li, SharedPreferences.Editor ed) {
        owner = li;
        editor = ed;
    }

    @Override
    public void run() {
        editor.commit();
    }

}
