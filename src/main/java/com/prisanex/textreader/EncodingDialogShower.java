/*
 * Runs on the UI thread after EncodingListBuilder has set activity.encodings, then shows dialog 1
 * and resizes the activity's dialog lists.
 */
package com.prisanex.textreader;

class EncodingDialogShower implements Runnable {
    final EncodingListBuilder task;

    EncodingDialogShower(EncodingListBuilder t) {
        task = t;
    }

    public void run() {
        task.activity.showDialog(1);
        task.activity.resizeDialogLists();
    }

}
