/*
 * Callback through which a picker reports a chosen int value; PickerResultListener implements it
 * for PickerDialog.
 */
package com.prisanex.textreader;

interface ResultListener {
    void onResult(int value);
}
