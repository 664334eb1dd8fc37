/*
 * Runnable that dismisses the given dialog for its activity through DialogUtils when run.
 */
package com.prisanex.textreader;

import android.app.Activity;
import android.app.Dialog;

class DismissDialogTask implements Runnable {

    private final Activity activity;
    private final Dialog dialog;

    DismissDialogTask(Dialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Catching Throwable keeps a failed dismissal from propagating to whatever thread runs
        // this task.
        try {
            DialogUtils.dismiss(dialog, activity);
        } catch (Throwable e) {
            // Do nothing in this case.
        }
    }
}
