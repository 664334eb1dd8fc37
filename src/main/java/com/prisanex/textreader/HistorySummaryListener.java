package com.prisanex.textreader;

import android.preference.Preference;

class HistorySummaryListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     HistorySummaryListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     
     /**
      * Ignores newVal and shows owner.recentCount, which is set when the preferences are loaded.
      */
     public boolean onPreferenceChange(Preference pref, Object newVal)
     {
		pref.setSummary(owner.formatCount(owner.recentCount));
		return true;
     }
}
