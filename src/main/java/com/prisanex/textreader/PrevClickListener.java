package com.prisanex.textreader;

import android.view.View;

/**
 * Confirms the position dialog on a click.
 */
class PrevClickListener implements View.OnClickListener {
    final ReaderActivity activity;

    PrevClickListener(final ReaderActivity a) {
        activity = a;
    }

    public void onClick(View v) {
        activity.positionDialog.confirm();
    }

}
