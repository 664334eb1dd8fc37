package com.prisanex.textreader;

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
        final SharedPreferences profile = activity.getSharedPreferences("profile", 0);
        final String[] excluded = profile.getString("inactive", "").split(";");
        // An encoding is listed if the platform supports it and it is absent from the
        // semicolon-separated inactive list. The current encoding stays listed even when marked
        // inactive, as long as it is available.
        for (int i = 0; i < DialogUtils.ENCODINGS.length; i++)
            if (DialogUtils.isAvailable(DialogUtils.ENCODINGS[i]) && (!DialogUtils.contains(excluded, DialogUtils.ENCODINGS[i])
                    || activity.controller.settings.encoding.compareTo(DialogUtils.ENCODINGS[i]) == 0))
                result.add(DialogUtils.ENCODINGS[i]);
        // Sorted alphabetically.
        Collections.sort(result);
        activity.encodingList = result;
        activity.runOnUiThread(new EncodingDialogShower(this));
    }

}
