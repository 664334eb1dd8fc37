/*
 * Commits the encoding chosen in EncodingSelectListener on a separate thread, so commit()'s
 * synchronous disk write does not block the thread that started it.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class EncodingCommitThread extends Thread {
    final EncodingSelectListener listener;
    final SharedPreferences.Editor editor;

    EncodingCommitThread(EncodingSelectListener l, SharedPreferences.Editor e) {
        listener = l;
        editor = e;
    }

    @Override
    public void run() {
        editor.commit();
    }

}
