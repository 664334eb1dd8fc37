/*
 * Builds the preference hierarchy of the SettingsActivity reached through PrefsLoadRunnable and
 * installs it as the activity's preference screen.
 */
package com.prisanex.textreader;

class PreferenceScreenRunnable implements Runnable
{
     final PrefsLoadRunnable owner;
     PreferenceScreenRunnable(PrefsLoadRunnable owner)
     {
          this.owner = owner;
     }
     public void run()
     {
          owner.owner.setPreferenceScreen(owner.owner.buildPreferences());
     }
}
