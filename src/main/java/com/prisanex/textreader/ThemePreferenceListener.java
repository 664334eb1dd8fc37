/*
 * Responds to a theme change from owner.colorScheme rather than from newVal. It shows that
 * scheme's name as the summary, flags the change, and refreshes the colour summaries. It then
 * saves the scheme number under "theme" through a ThemeCommitThread.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class ThemePreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     ThemePreferenceListener(SettingsActivity owner)
     {
          this.owner = owner;
     }
     public boolean onPreferenceChange(Preference pfr, Object newVal)
     {
		// Scheme numbers start at 1, so scheme 3 shows schemeNames[2]. A value outside 1 to the
		// number of names would index outside the array.
		pfr.setSummary(owner.schemeNames[owner.colorScheme - 1]);
		owner.settingsChanged = true;
		owner.refreshColorSummaries();
		SharedPreferences.Editor saver;
		saver = owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
		saver.putInt("theme", owner.colorScheme);

		new ThemeCommitThread(this, saver).start();

		return true;
     }
}
