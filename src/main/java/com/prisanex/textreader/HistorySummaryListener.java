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
      * Ignores newVal and shows owner.historyCount, which is set when the preferences are loaded.
      */
     public boolean onPreferenceChange(Preference pref, Object newVal)
     {
		pref.setSummary(owner.formatCount(owner.historyCount));
		return true;
     }
}
