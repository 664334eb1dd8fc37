/*
 * On dismissal of the color picker, copies the dialog's result into the preference's slot in the
 * activity's colors array, then fires the preference's change listener with null.
 */
package com.prisanex.textreader;

import android.content.DialogInterface;

class ColorDismissListener implements DialogInterface.OnDismissListener {
    final ColorPreference preference;


    ColorDismissListener( ColorPreference preference ){
        this.preference = preference;
    }


    @Override
    public void onDismiss( DialogInterface dialog ){
        preference.activity.colors[preference.index] = preference.activity.colorDialog.result;
        preference.callChangeListener( null );
    }

}
