/*
 * Handles a new line-spacing percentage. It parses the text, clamps it to the range 0 to 150, and
 * stores it in owner.lineSpacing. It then shows the value with a "%" suffix, flags the change, and
 * saves it under "line-spacing" through a LineSpacingCommitThread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class LineSpacingPreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     LineSpacingPreferenceListener(SettingsActivity owner)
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
		// Unparsable text arrives here as -1 and becomes 0. For example, "200" gives 150 and "35"
		// stays 35.
		if(value < 0) value = 0;
		if(value > 150) value = 150;

		owner.lineSpacing = value;
		pref.setSummary(owner.lineSpacing + "%");
		owner.settingsChanged = true;

		try
		{
			SharedPreferences.Editor saver;
			saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			saver.putInt("line-spacing", owner.lineSpacing);

			new LineSpacingCommitThread(this, saver).start();
		}
		catch(Exception ign)
		{

		}
		return true;
     }
}
