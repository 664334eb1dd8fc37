package com.prisanex.textreader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class ClearHistoryConfirmListener implements DialogInterface.OnClickListener {
    final ClearHistoryPreference preference;

    ClearHistoryConfirmListener(ClearHistoryPreference p) {
        preference = p;
    }

    public void onClick(final DialogInterface d, final int w) {
        final SharedPreferences profile = preference.activity.getSharedPreferences("history", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = profile.edit();
        // The commit runs on a background thread. historyCount resets right away without waiting
        // for the write, and change listeners receive null.
        editor.remove("list");
        new HistoryClearCommitThread(this, editor).start();
        preference.activity.historyCount = 0;
        preference.callChangeListener(null);
    }

}
