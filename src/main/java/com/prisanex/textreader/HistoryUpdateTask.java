package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;

class HistoryUpdateTask implements Runnable {
    final ReaderActivity activity;

    HistoryUpdateTask(ReaderActivity app) {
        activity = app;
    }

    public void run() {
        final SharedPreferences profile = activity.getSharedPreferences("history", Context.MODE_PRIVATE);
        final String list = profile.getString("list", "");
        // The current path goes first, so the list runs from most recent to oldest.
        final StringBuilder sb = new StringBuilder(activity.path);
        if (list.length() > 0) {
            final String[] old = list.split("\n");
            // At most historySize - 1 old entries are kept, leaving room for the current path. Empty
            // lines and an old copy of the current path are dropped.
            int kept = 0;
            for (int i = 0; i < old.length && kept < activity.state.settings.historySize - 1; i++)
                if (old[i].length() > 0 && old[i].compareTo(activity.path) != 0) {
                    sb.append("\n");
                    sb.append(old[i]);
                    kept++;
                }
        }
        SharedPreferences.Editor editor = profile.edit();
        editor.putString("list", sb.toString());
        editor.commit();
    }

}
