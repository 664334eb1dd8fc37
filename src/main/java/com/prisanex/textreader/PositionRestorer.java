package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ScrollView;

/**
 * Builds the controller and reads the saved position, then hands off to the UI thread, which applies
 * the page padding and restores it.
 */
class PositionRestorer implements Runnable {
    final ScrollView scrollView;
    final ScrollAnchorLayout content;
    final ReaderActivity reader, activity;

    PositionRestorer(final ReaderActivity target, final ReaderActivity app, final ScrollView sv, final ScrollAnchorLayout container) {
        activity = target;
        reader = app;
        scrollView = sv;
        content = container;
    }

    public void run() {
        activity.state = new ReaderController(reader, scrollView, content);
        if (!activity.state.settings.dontSavePos) {
            String key = activity.path;
            final int len = key.length();
            // Keys keep only the last 80 characters of the path. A 100-character path keeps
            // characters 20 to 99, so paths with the same tail share one saved position.
            if (len > 80) key = key.substring(len - 80, len);
            final SharedPreferences sp = activity.getSharedPreferences("lastpos", Context.MODE_PRIVATE);
            activity.state.settings.position = sp.getLong(key, 0);
        }
        activity.runOnUiThread(new ScrollCheckTask(this));
    }

}
