package com.prisanex.textreader;

import android.content.DialogInterface;

class NoOpClickListener2 implements DialogInterface.OnClickListener {
    final ClearHistoryPreference preference;

    NoOpClickListener2(ClearHistoryPreference p) {
        preference = p;
    }

    /**
     * The dialog closes on its own, so no action is needed.
     */
    public void onClick(final DialogInterface d, final int w) {
    }

}
