package com.prisanex.textreader;

import android.view.View;

/**
 * Forwards clicks to the activity's nextAction.
 */
class NextClickListener implements View.OnClickListener {
    final ReaderActivity activity;

    NextClickListener(ReaderActivity app) {
        activity = app;
    }

    public void onClick(View v) {
        activity.optionsDialog.applySearch();
    }

}
