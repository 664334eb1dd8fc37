/*
 * Handles a tap in the encoding list. The name at the tapped position in activity.encodingItems is
 * saved as "encoding" in the profile preferences, and EncodingCommitThread commits it in the
 * background. The document reloads only when the choice differs from the current encoding, so
 * picking the one in use saves the choice without a refresh.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class EncodingSelectListener implements AdapterView.OnItemClickListener {
    final ReaderActivity activity;

    EncodingSelectListener(ReaderActivity app) {
        activity = app;
    }

    public void onItemClick(AdapterView a, View v, int i, long l) {
        SharedPreferences prefs = activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("encoding", activity.encodingItems[i]);
        new EncodingCommitThread(this, editor).start();
        if (activity.state.settings.encoding.compareTo(activity.encodingItems[i]) != 0) {
            activity.state.settings.encoding = activity.encodingItems[i];
            activity.state.refresh();
        }
    }

}
