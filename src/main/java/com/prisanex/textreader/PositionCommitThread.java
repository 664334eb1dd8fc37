/*
 * Commits the reading-position editor on a separate thread, keeping commit()'s synchronous disk
 * write off the thread that starts it.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class PositionCommitThread extends Thread {
    final ReaderActivity activity;
    final SharedPreferences.Editor editor;

    PositionCommitThread(final ReaderActivity a, final SharedPreferences.Editor se) {
        activity = a;
        editor = se;
    }

    @Override
    public void run() {
        editor.commit();
    }

}
