package com.prisanex.textreader;

class SearchTask implements Runnable {
    final boolean restoring;
    final long offset;
    final ReaderActivity activity, target;

    SearchTask(ReaderActivity source, long startPos, boolean init, ReaderActivity opener) {
        activity = source;
        offset = startPos;
        restoring = init;
        target = opener;
    }

    public void run() {
        activity.searchSource = new DocumentOpener();
        // A true result from open means failure: the error is shown and no search dialog follows.
        if (activity.searchSource.open(activity.path, activity.state.settings, offset))
            activity.showToast(R.string.df); else
            activity.runOnUiThread(new SearchResultDialogTask(this));
    }

}
