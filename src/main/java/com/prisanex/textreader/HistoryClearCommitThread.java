/*
 * Commits the history editor on a background thread after ClearHistoryConfirmListener removes
 * "list", so the confirming click does not wait on the disk write.
 */
package com.prisanex.textreader;

import android.content.SharedPreferences;

class HistoryClearCommitThread extends Thread {
    final ClearHistoryConfirmListener listener;
    final SharedPreferences.Editor editor;

    HistoryClearCommitThread(ClearHistoryConfirmListener l, SharedPreferences.Editor ed) {
        listener = l;
        editor = ed;
    }

    @Override
    public void run() {
        editor.commit();
    }

}
