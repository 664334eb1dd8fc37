/*
 * When a dialog is cancelled, asks the activity's search thread to stop; if no search has been
 * started, searchThread is null and nothing happens.
 */
package com.prisanex.textreader;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final ReaderActivity activity;

    DialogCancelListener(ReaderActivity app) {
        activity = app;
    }

    public void onCancel(final DialogInterface m) {
        if (activity.searchThread != null) activity.searchThread.requestStop();
    }

}
