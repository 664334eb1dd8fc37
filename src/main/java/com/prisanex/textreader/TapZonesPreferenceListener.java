/*
 * Applies the tap-zones switch. It stores the new Boolean in owner.tapZones, sets the summary to
 * one of two string resources depending on the value, flags the change, and saves it under
 * "tap-zones" with a TapZonesCommitThread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class TapZonesPreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     TapZonesPreferenceListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     public boolean onPreferenceChange(Preference pref, Object newVal)
     {
		try
		{
			// A non-Boolean value throws here and is swallowed. The field, summary and stored
			// value then stay as they were, but true is still returned.
			owner.tapZones = (Boolean)newVal;
			pref.setSummary(owner.tapZones ? R.string.bj: R.string.bi);
			owner.settingsChanged = true;

			SharedPreferences.Editor saver;
			saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			saver.putBoolean("tap-zones", owner.tapZones);

			new TapZonesCommitThread(this, saver).start();
		}
		catch(Exception e)
		{

		}
		return true;
     }
}
