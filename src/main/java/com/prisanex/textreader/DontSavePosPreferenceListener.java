/*
 * Applies the dont-save-pos switch. It copies the new Boolean into owner.dontSavePos, sets
 * settingsChanged, and persists the value under "dont-save-pos" in the "profile" preferences with
 * a DontSavePosCommitThread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class DontSavePosPreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     DontSavePosPreferenceListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     
     public boolean onPreferenceChange(Preference pref, Object newVal)
     {
		try
		{
			// A value that isn't a Boolean throws here and is swallowed, so no field or stored
			// value changes, yet true is still returned below.
			owner.dontSavePos = (Boolean)newVal;
			owner.settingsChanged = true;
			SharedPreferences.Editor saver;
			saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			saver.putBoolean("dont-save-pos", owner.dontSavePos);

			new DontSavePosCommitThread(this, saver).start();
		}
		catch(Exception ign)
		{

		}
		return true;
     }
}
