/*
 * A preference that opens the shared InactiveFontDialog when clicked. The dialog is created on the
 * first click and kept on owner.inactiveDialog, so later clicks reuse the same dialog and its
 * checked states.
 */
package com.prisanex.textreader;

import android.preference.Preference;

class InactiveFontPreference extends Preference
{
     final SettingsActivity owner;
     public InactiveFontPreference(SettingsActivity owner)
     {
          super(owner);
          this.owner = owner;
     }
     @Override
     protected void onClick()
     {
          if(owner.inactiveDialog == null) {
               owner.inactiveDialog = new InactiveFontDialog(owner);
          }

          // Each click installs a fresh dismiss listener, which replaces the one from the previous
          // click.
          owner.inactiveDialog.setOnDismissListener(new InactiveListDismissListener(this));
          owner.inactiveDialog.show();
     }
     // Widened so that the dismiss listener can report the change.
     @Override
     protected boolean callChangeListener(Object newVal)
     {
          return super.callChangeListener(newVal);
     }
}
