/*
 * Applies a pick from the color scheme choice dialog to the preference's activity, then closes
 * that dialog whether or not the value changed.
 */
package com.prisanex.textreader;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

class ChoiceItemClickListener implements AdapterView.OnItemClickListener {

    final ChoicePreference preference;
    final Dialog dialog;

    ChoiceItemClickListener(ChoicePreference preference, Dialog dialog) {
        this.preference = preference;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // List position 0 maps to scheme 1, and picking the current scheme again does not call the
        // change listener.
        if (preference.activity.colorScheme != position + 1) {
            preference.activity.colorScheme = position + 1;
            preference.callChangeListener(null);
        }
        dialog.dismiss();
    }
}
