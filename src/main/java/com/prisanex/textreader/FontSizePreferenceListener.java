/*
 * Handles a new font size in pixels. It parses the entered text, clamps it to the range 1 to 100,
 * stores it in owner.fontSize, and shows it as the summary with a " px" suffix. It then flags the
 * change and saves the value under "font-size" through a FontSizeCommitThread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class FontSizePreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;

     FontSizePreferenceListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     public boolean onPreferenceChange(Preference pref, Object value)
     {
          int newSize;
          try
          {
               newSize = Integer.parseInt(value.toString());
          }
          catch(NumberFormatException e)
          {
               newSize = -1;
          }
          // Text that fails to parse has become -1 and ends up as 1. Examples: "0" gives 1, "250"
          // gives 100, and "18" stays 18.
          if(newSize < 1) newSize = 1;
          if(newSize > 100) newSize = 100;

          owner.fontSize = newSize;
          pref.setSummary(owner.fontSize + " px");
          owner.settingsChanged = true;
          try
          {
               SharedPreferences.Editor saver;
               saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
               saver.putInt("font-size", owner.fontSize);
               new FontSizeCommitThread(this, saver).start();
          }
          catch(Exception ign)

          {
		  }
		// True is returned on every path, so the preference accepts the entry even when the stored
		// value was clamped.
		return true;
     }
}
