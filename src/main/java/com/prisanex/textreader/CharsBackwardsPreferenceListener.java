/*
 * Validates and applies a new chars-backwards count. It parses the value, raises anything below 1
 * to 1, and stores the result in owner.charsBackwards. It then updates the summary, flags the
 * change, and commits the value under "chars-backwards" on a background thread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class CharsBackwardsPreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     CharsBackwardsPreferenceListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     
     public boolean onPreferenceChange(Preference pref, Object newVal)
     {
		int value;
		try
		{
			// Any text that is not an integer becomes -1 here, so the clamp below turns it into 1.
			// For example, "abc" gives 1 and "5000" stays 5000.
			value = Integer.parseInt(newVal.toString());
		}
		catch(NumberFormatException ign)
		{
			value = -1;
		}
		if(value < 1) value = 1;

		owner.charsBackwards = value;
		pref.setSummary(owner.formatChars(owner.charsBackwards));
		owner.settingsChanged = true;

		try
		{
			SharedPreferences.Editor saver;
			saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			saver.putInt("chars-backwards", owner.charsBackwards);

			new CharsBackwardsCommitThread(this, saver).start();
		}
		catch(Exception ign)
		{

		}
		return true;
     }
}
