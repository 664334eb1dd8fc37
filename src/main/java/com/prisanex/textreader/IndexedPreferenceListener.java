/*
 * Saves one colour of the current scheme whenever its preference changes. The new value passed in
 * is ignored. The listener stores owner.colors[index] under the fixed key and returns
 * saveIntPref's result, which tells the preference whether to accept the change.
 */
package com.prisanex.textreader;

import android.preference.Preference;

class IndexedPreferenceListener implements Preference.OnPreferenceChangeListener
{
     final SettingsActivity owner;
     final String key;
     final int index;

     IndexedPreferenceListener(SettingsActivity owner, String key, int index)
     {
          this.owner = owner;
          this.key = key;
          this.index = index;
     }
     public boolean onPreferenceChange(Preference pref, Object value)
     {
          owner.settingsChanged = true;
          return owner.saveIntPref(key, owner.colors[index]);
     }
}
