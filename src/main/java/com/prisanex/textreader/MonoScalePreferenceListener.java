/*
 * Applies a new monospace scale percentage. It parses the entered text, clamps it to the range 10
 * to 500, stores it in owner.monoScale, and shows it with a "%" suffix. It then flags the change
 * and saves the value under "mono-scale" through a MonoScaleCommitThread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class MonoScalePreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     MonoScalePreferenceListener(SettingsActivity owner)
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
		// Unparsable text is -1 at this point and becomes 10. For example, "5" gives 10, "900"
		// gives 500, and "80" stays 80.
		if(value < 10) value = 10;
		if(value > 500) value = 500;

		owner.monoScale = value;
		pref.setSummary(owner.monoScale + "%");
		owner.settingsChanged = true;
		try
		{
			SharedPreferences.Editor saver;
			saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			saver.putInt("mono-scale", owner.monoScale);
			new MonoScaleCommitThread(this, saver).start();
		}
		catch(Exception ign)
		{

		}
		return true;
     }
}
