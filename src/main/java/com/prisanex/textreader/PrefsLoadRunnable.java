/*
 * Loads every setting from the "profile" preferences into the SettingsActivity's fields, filling
 * in defaults for missing keys. It also counts the saved history entries. Only after all fields
 * are set does it hand the preference screen build to the UI thread, so buildPreferences sees the
 * loaded values. It then clears settingsChanged.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

class PrefsLoadRunnable implements Runnable
{
     final SettingsActivity owner;
     PrefsLoadRunnable(SettingsActivity owner)
     {
          this.owner = owner;
     }
     public void run()
     {
		DisplayMetrics metrics = new DisplayMetrics();
		owner.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The default font size scales 23 with the screen density. At density 1.5 it gives 23 *
		// 1.5 * 160 / 240 = 23, and at density 2.0 it gives 30.67, truncated to 30.
		int def = (int)(23 * metrics.density * 160 / 240);

		owner.schemeNames = owner.getResources().getStringArray(R.array.ab);
		SharedPreferences p;
		p = owner.getSharedPreferences("profile", Context.MODE_PRIVATE);
		owner.inactiveEncodings = p.getString("inactive", "");
		owner.customFontPath = p.getString("custom-font-path", "");
		owner.monoFontPath = p.getString("mono-font-path", "");
		owner.fontSize = p.getInt("font-size", def);
		// The default page fields are def divided by 3, rounded up. For example, a def of 30 gives
		// 32 / 3 = 10.
		owner.pageFields = p.getInt("page-fields", (def + 2) / 3);
		owner.monoScale = p.getInt("mono-scale", 80);
		owner.lineSpacing = p.getInt("line-spacing", 20);
		owner.homeFolder = p.getString("home-folder", "");
		owner.charsBackwards = p.getInt("chars-backwards", 2000);
		owner.colorScheme = p.getInt("theme", 3);
		owner.tapZones = p.getBoolean("tap-zones", false);
		owner.backKeyMenu = p.getBoolean("back-key-menu", true);
		owner.keepScreenOn = p.getBoolean("keep-screen-on", true);
		owner.historyStartup = p.getBoolean("history-at-startup", true);
		owner.dontSavePos = p.getBoolean("dont-save-pos", false);
		owner.historySize = p.getInt("history-size", 50);
		// Schemes are numbered from 1, so a stored value outside 1 to the number of scheme names
		// falls back to scheme 3.
		if(owner.colorScheme < 1 || owner.colorScheme > owner.schemeNames.length)
			owner.colorScheme = 3;
		p = owner.getSharedPreferences("history", Context.MODE_PRIVATE);
		owner.historyCount = DialogUtils.parseList(p.getString("list", ""), null, false);
		owner.runOnUiThread(new PreferenceScreenRunnable(this));
		owner.settingsChanged = false;
     }
}
