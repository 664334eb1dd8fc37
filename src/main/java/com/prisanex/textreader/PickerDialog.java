/*
 * Dialog that wraps a ColorPickerView and starts with the given value in result. The view reports
 * a choice through a PickerResultListener, which writes result and dismisses the dialog. Until
 * that happens, result keeps the initial value.
 */
package com.prisanex.textreader;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;

class PickerDialog extends Dialog {
    public int result;
    private final ColorPickerView pickerView;

    public PickerDialog(final SettingsActivity activity, final int value) {
        super(activity, R.style.ab);
        result = value;
        final ResultListener listener = new PickerResultListener(this);
        final Window window = getWindow();
        // A transparent window background leaves only the picker view's own drawing visible.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pickerView = new ColorPickerView(this, activity, listener, result);
        setContentView(pickerView);
        setCancelable(true);
        // WindowHelper.prepareView is called only on API levels above 10.
        if (Build.VERSION.SDK_INT > 10) WindowHelper.prepareView(pickerView);
    }

    public void attach(final SettingsActivity activity) {
        pickerView.layoutForWindow(activity);
    }

}
