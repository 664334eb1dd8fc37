package com.prisanex.textreader;

import android.view.View;
import android.widget.AdapterView;

class PageSelectListener implements AdapterView.OnItemClickListener {
    final ReaderActivity activity;

    PageSelectListener(ReaderActivity app) {
        activity = app;
    }

    public void onItemClick(AdapterView a, View v, int i, long l) {
        // Picking the format in use does nothing. Only a different one triggers a reload.
        if (activity.state.settings.format != i) {
            activity.state.settings.format = i;
            activity.state.refresh();
        }
    }

}
