package com.prisanex.textreader;

import android.view.View;

/**
 * Forwards clicks to the activity's prevAction.
 */
class PrevClickListener implements View.OnClickListener {
    final ReaderActivity activity;

    PrevClickListener(final ReaderActivity a) {
        activity = a;
    }

    public void onClick(View v) {
        activity.seekDialog.confirm();
    }

}
