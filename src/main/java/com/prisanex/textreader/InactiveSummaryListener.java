package com.prisanex.textreader;

import android.preference.Preference;

class InactiveSummaryListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;

     InactiveSummaryListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     
     /**
      * Ignores newVal and takes the summary from owner.inactiveEncodings, so that field must be set first.
      */
     public boolean onPreferenceChange(Preference pref, Object newVal)
     {
          pref.setSummary(DialogUtils.encodingName(owner.inactiveEncodings));
          owner.settingsChanged = true;
          return true;
     }

}
