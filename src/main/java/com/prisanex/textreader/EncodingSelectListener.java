package com.prisanex.textreader;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class EncodingSelectListener implements AdapterView.OnItemClickListener {
    final ReaderActivity activity;

    EncodingSelectListener(ReaderActivity app) {
        activity = app;
    }

    public void onItemClick(AdapterView a, View v, int i, long l) {
        SharedPreferences prefs = activity.getSharedPreferences("profile", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("encoding", activity.encodings[i]);
        // The choice is committed on its own thread. The text reloads only when the encoding
        // actually differs from the current one.
        EncodingCommitThread ect = new EncodingCommitThread(this, editor);
        ect.start();
        if (activity.controller.settings.encoding.compareTo(activity.encodings[i]) != 0) {
            activity.controller.settings.encoding = activity.encodings[i];
            activity.controller.refresh();
        }
    }

}
