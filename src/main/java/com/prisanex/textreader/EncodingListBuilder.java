/*
 * Builds the sorted list of charsets offered for selection, stores it in activity.encodings and
 * then posts EncodingDialogShower to the UI thread. The profile's "inactive" string is split on
 * ';' into names to hide. A hidden charset is still listed when it is the current encoding, so a
 * supported encoding in use stays selectable.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EncodingListBuilder implements Runnable {
    final ReaderActivity activity;

    EncodingListBuilder(ReaderActivity app) {
        activity = app;
    }

    public void run() {
        final List<String> result = new ArrayList<String>();
        final SharedPreferences profile = activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
        final String[] excluded = profile.getString("inactive", "").split(";");
        for (int i = 0; i < DialogUtils.charsets.length; i++)
            if (DialogUtils.isSupportedCharset(DialogUtils.charsets[i]) && (!DialogUtils.contains(excluded, DialogUtils.charsets[i])
                    || activity.state.settings.encoding.compareTo(DialogUtils.charsets[i]) == 0))
                result.add(DialogUtils.charsets[i]);
        // Uses String's natural order, so the names appear sorted by case-sensitive character
        // comparison.
        Collections.sort(result);
        activity.encodings = result;
        // encodings is assigned before the dialog task is posted, so the dialog reads the finished
        // list.
        activity.runOnUiThread(new EncodingDialogShower(this));
    }

}
