/*
 * Runs on a worker thread and opens a new DocumentOpener for activity.path at offset, stored in
 * searchSource. A true result from open shows a toast. Otherwise SearchResultDialogTask is posted
 * to the UI thread with fromStart and target.
 */
package com.prisanex.textreader;

class SearchTask implements Runnable {
    final boolean fromStart;
    final long offset;
    final ReaderActivity activity, target;

    SearchTask(ReaderActivity source, long startPos, boolean start, ReaderActivity opener) {
        activity = source;
        offset = startPos;
        fromStart = start;
        target = opener;
    }

    public void run() {
        activity.searchSource = new DocumentOpener();
        if (activity.searchSource.open(activity.path, activity.state.settings, offset))
            activity.showToast(R.string.df); else
            activity.runOnUiThread(new SearchResultDialogTask(this));
    }

}
