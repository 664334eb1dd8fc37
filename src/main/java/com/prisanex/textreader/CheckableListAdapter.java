package com.prisanex.textreader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

/**
 * Base adapter for two-line rows. The layout must contain R.id.aa and R.id.ac text views, and
 * R.id.aa must be a CheckedTextView when checkable. Subclasses supply the title, subtitle and
 * check state.
 */
abstract class CheckableListAdapter extends ArrayAdapter {

    private final int resource;
    private final boolean checkable;

    /**
     * Creates instance of the <code>CheckableListAdapter</code> class.
     *
     * @param context   The Android context object.
     * @param resource  The resource identifier.
     * @param objects   The objects to populate into the view.
     * @param checkable Indicates whether the items are checkable.
     */
    CheckableListAdapter(Context context, int resource, List objects, boolean checkable) {
        super(context, resource, objects);
        this.resource = resource;
        this.checkable = checkable;
    }

    /**
     * Notifies the instance that an item should be toggled.
     *
     * @param e The object.
     * @return The item state.
     */
    protected abstract boolean toggleItem(Object e);

    /**
     * Checks whether the specified element is checked.
     *
     * @param e The object.
     * @return The boolean value checked state of the item.
     */
    protected abstract boolean isItemChecked(Object e);

    /**
     * Retrieves the item subtitle by its object.
     *
     * @param e The object.
     * @return The text subtitle.
     */
    protected abstract String getSubtitle(Object e);

    /**
     * Retrieves the item title by its object.
     *
     * @param e The object.
     * @return The text title.
     */
    protected abstract String getTitle(Object e);

    @Override
    public View getView(int p, View v, ViewGroup g) {
        if (v == null) {
            // A recycled row is reused, and a new row is inflated only when none is given.
            v = View.inflate(getContext(), resource, null);
        }
        TextView l = v.findViewById(R.id.aa);
        TextView s = v.findViewById(R.id.ac);
        Object e = getItem(p);
        l.setText(getTitle(e));
        s.setText(getSubtitle(e));
        // When not checkable, the title view may be a plain TextView.
        if (checkable) {
            CheckedTextView t = (CheckedTextView) l;
            // The tag carries the item so that the click listener can toggle it without knowing
            // the position. It is reset on every bind, so recycled rows stay correct.
            t.setTag(e);
            t.setChecked(isItemChecked(e));
            t.setOnClickListener(new ToggleClickListener(this));
        }
        return v;
    }
}
