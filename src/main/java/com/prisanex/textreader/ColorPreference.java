/*
 * A preference row for one slot of the activity's colors array; clicking opens a picker seeded
 * with that slot.
 */
package com.prisanex.textreader;

import android.preference.Preference;

class ColorPreference extends Preference {
    final SettingsActivity activity;
    final int index;


    public ColorPreference( SettingsActivity activity, int index ){
        super( activity );
        this.index = index;
        this.activity = activity;
    }


    @Override
    protected void onClick(){
        int selectedColor = activity.colors[index];
        // The dialog is stored on the activity because ColorDismissListener reads its result from
        // there on dismiss.
        activity.colorDialog = new PickerDialog( activity, selectedColor );
        activity.colorDialog.setOnDismissListener( new ColorDismissListener( this ) );
        activity.colorDialog.show();
    }


    // Widened so that the dismiss listener can report the change.
    @Override
    protected boolean callChangeListener( Object newValue ){
        return super.callChangeListener( newValue );
    }

}
