/*
 * Applies the keep-screen-on switch. It stores the new Boolean in owner.keepScreenOn, flags the
 * settings as changed, and saves the value under "keep-screen-on" using a
 * KeepScreenOnCommitThread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class KeepScreenOnPreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     KeepScreenOnPreferenceListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     public boolean onPreferenceChange(Preference pref, Object newVal)
     {
		try
		{
			// If the value is not a Boolean, this throws and the catch ignores it. Nothing is
			// stored or saved, yet true is returned.
			owner.keepScreenOn = (Boolean)newVal;
			owner.settingsChanged = true;
			SharedPreferences.Editor saver;
			saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			saver.putBoolean("keep-screen-on", owner.keepScreenOn);

			new KeepScreenOnCommitThread(this, saver).start();
		}
		catch(Exception ign)
		{

		}
		return true;
     }
}
