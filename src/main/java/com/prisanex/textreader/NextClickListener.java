package com.prisanex.textreader;

import android.view.View;

/**
 * Runs the search dialog's search on a click.
 */
class NextClickListener implements View.OnClickListener {
    final ReaderActivity activity;

    NextClickListener(ReaderActivity app) {
        activity = app;
    }

    public void onClick(View v) {
        activity.searchDialog.applySearch();
    }

}
