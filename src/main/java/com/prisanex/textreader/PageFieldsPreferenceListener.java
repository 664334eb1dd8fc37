/*
 * Applies a new page-fields width in pixels. It parses the text, clamps it to the range 0 to 100,
 * stores it in owner.pageFields, and shows it with a " px" suffix. It then flags the change and
 * saves it under "page-fields" using a PageFieldsCommitThread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class PageFieldsPreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     PageFieldsPreferenceListener(SettingsActivity owner)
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
		// Text that did not parse is -1 here and becomes 0. For example, "150" gives 100 and "12"
		// stays 12.
		if(value < 0) value = 0;
		if(value > 100) value = 100;

		owner.pageFields = value;
		pref.setSummary(owner.pageFields + " px");
		owner.settingsChanged = true;

		try
		{
			SharedPreferences.Editor saver;
			saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			saver.putInt("page-fields", owner.pageFields);

			new PageFieldsCommitThread(this, saver).start();
		}
		catch(Exception ign)
		{

		}
		return true;
     }
}
