package com.prisanex.textreader;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A preference that opens a single-choice list dialog over activity.schemeNames. The picked item is
 * written back as a 1-based activity.colorScheme.
 */
class ChoicePreference extends Preference {

    final SettingsActivity activity;

    /**
     * Creates instance of the <code>ChoicePreference</code> class.
     *
     * @param activity The <code>SettingsActivity</code> object instance.
     */
    public ChoicePreference(SettingsActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onClick() {
        // A new list is built on each click and stored on the activity, replacing any earlier one.
        activity.listView = new ListView(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                R.layout.ab, R.id.ad, activity.schemeNames);
        activity.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        activity.listView.setAdapter(adapter);
        Dialog dialog = new Dialog(activity, R.style.ab);
        Window w = dialog.getWindow();
        if (w != null) {
            // The transparent window background leaves only the list's own layout visible.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(activity.listView);
        // The selected choice is stored 1-based.
        activity.listView.setItemChecked(activity.colorScheme - 1, true);
        activity.listView.setOnItemClickListener(new ChoiceItemClickListener(this, dialog));
        activity.refreshLayout();
        dialog.show();
    }

    // Widened so that the item click listener can report the change.
    @Override
    protected boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }
}
