/*
 * Handles the cancel button of the clear-history dialog by doing nothing; the preference passed in
 * is stored but not used by the click.
 */
package com.prisanex.textreader;

import android.content.DialogInterface;

class ClearHistoryCancelListener implements DialogInterface.OnClickListener {
    final ClearHistoryPreference preference;

    ClearHistoryCancelListener(ClearHistoryPreference p) {
        preference = p;
    }

    /**
     * The dialog closes on its own, so no action is needed.
     */
    public void onClick(final DialogInterface d, final int w) {
    }

}
