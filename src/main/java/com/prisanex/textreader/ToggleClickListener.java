/*
 * Toggles the item stored in a clicked row's tag through the adapter and sets the row's check mark
 * to the state the adapter returns.
 */
package com.prisanex.textreader;

import android.view.View;
import android.widget.CheckedTextView;

class ToggleClickListener implements View.OnClickListener {

    final CheckableListAdapter adapter;

    ToggleClickListener(CheckableListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        CheckedTextView t = (CheckedTextView) v;
        t.setChecked(adapter.toggleItem(t.getTag()));
    }
}
