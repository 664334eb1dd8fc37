/*
 * Saves the inactive encodings when the dialog closes. It joins the summary of every unchecked
 * dialog item with ';' and stores the string in owner.inactiveEncodings. It commits the string
 * under "inactive" on a SettingsCommitThread, then calls the preference's change listener.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.List;

class InactiveListDismissListener implements DialogInterface.OnDismissListener
{
     final InactiveFontPreference preference;
     InactiveListDismissListener(InactiveFontPreference preference)
     {
          this.preference = preference;
     }
     public void onDismiss(DialogInterface dlg)
     {
          StringBuilder sb = new StringBuilder();
          // Unchecked items are the ones collected. For example, with A checked and B and C
          // unchecked, the result is "B;C". If every item is checked, the result is an empty
          // string.
          for(CheckableItem item: (List<CheckableItem>) preference.owner.inactiveDialog.items)
               if(!item.checked)
               {
                    if(sb.length() > 0)
                         sb.append(';');
                    sb.append(item.summary);
               }
          preference.owner.inactiveEncodings = sb.toString();
          SharedPreferences.Editor saver = preference.owner.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
          saver.putString("inactive", preference.owner.inactiveEncodings);
          new SettingsCommitThread(this, saver).start();
          // This must follow the assignment to inactiveEncodings, because a listener such as
          // InactiveSummaryListener reads that field rather than the null value.
          preference.callChangeListener(null);
     }
}
