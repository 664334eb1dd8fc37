/*
 * Settings entry that asks for confirmation before the reading history is cleared. Its onClick
 * shows an AlertDialog whose positive and negative buttons each get a listener holding this
 * preference. The confirm listener reaches the activity through the activity field and reports the
 * change through callChangeListener.
 */
package com.prisanex.textreader;

import android.app.AlertDialog;
import android.preference.Preference;

class ClearHistoryPreference extends Preference {
    final SettingsActivity activity;

    public ClearHistoryPreference(final SettingsActivity a) {
        super(a);
        activity = a;
    }

    protected void onClick() {
        final AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle(activity.getString(R.string.bv) + "?");
        // The confirm listener removes the stored history list and resets activity.historyCount.
        ab.setPositiveButton(R.string.cf, new ClearHistoryConfirmListener(this));
        ab.setNegativeButton(R.string.cg, new ClearHistoryCancelListener(this));
        ab.show();
    }

    // Widened so that the confirm listener can report the change.
    @Override
    protected boolean callChangeListener(final Object newValue) {
        return super.callChangeListener(newValue);
    }

}
