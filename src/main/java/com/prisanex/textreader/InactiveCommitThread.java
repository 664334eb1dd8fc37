/*
 * Commits a SharedPreferences editor for the activity on a separate thread, keeping commit()'s
 * synchronous write off the thread that starts it.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class InactiveCommitThread extends Thread {
    final ReaderActivity activity;
    final SharedPreferences.Editor editor;

    InactiveCommitThread(ReaderActivity a, SharedPreferences.Editor e) {
        activity = a;
        editor = e;
    }

    @Override
    public void run() {
        editor.commit();
    }

}
