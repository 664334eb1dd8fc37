/*
 * Applies a new history size. A parsed value of 0 or more replaces owner.historySize. Negative or
 * unparsable input keeps the current size, for example "-3" leaves 50 unchanged. In either case
 * the summary shows the size now in effect, the change is flagged, and that size is saved under
 * "history-size".
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class HistorySizePreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     HistorySizePreferenceListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     
     public boolean onPreferenceChange(Preference pref, Object newVal)
     {
		int value;
		try
		{
			value = Integer.parseInt(newVal.toString());
		}
		catch(NumberFormatException ign)
		{
			value = -1;
		}
		if(value >= 0)
			owner.historySize = value;

		// The summary is taken from the field, not from newVal, so rejected input shows the
		// unchanged size.
		pref.setSummary(owner.formatCount(owner.historySize));
		owner.settingsChanged = true;

		try
		{
			SharedPreferences.Editor saver;
			saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			saver.putInt("history-size", owner.historySize);

			new HistorySizeCommitThread(this, saver).start();
		}
		catch(Exception ign)
		{

		}
		return true;
     }
}
