/*
 * Passes a picked value back to its PickerDialog: stores it in result, then dismisses the dialog.
 */
package com.prisanex.textreader;

class PickerResultListener implements ResultListener {
    final PickerDialog dialog;

    PickerResultListener(PickerDialog d) {
        dialog = d;
    }

    public void onResult(final int r) {
        dialog.result = r;
        dialog.dismiss();
    }

}
