package com.prisanex.textreader;

class SearchResultDialogTask implements Runnable {
    final SearchTask searchTask;

    SearchResultDialogTask(SearchTask mt) {
        searchTask = mt;
    }

    public void run() {
        searchTask.activity.showDialog(5);
        searchTask.activity.progressDialog.setProgress(0);
        // Progress starts at position as a percentage of totalSize, so 250 of 1000 gives 25.
        // It is skipped for a search from the start, and when totalSize is 0, which avoids dividing
        // by zero.
        if (!searchTask.fromStart && searchTask.activity.state.settings.totalSize > 0)
            searchTask.activity.progressDialog.setProgress((int) (searchTask.activity.state.settings.position * 100
                    / searchTask.activity.state.settings.totalSize));
        searchTask.activity.searchThread =
                new SearchThread(searchTask.target, searchTask.activity.searchSource.document, searchTask.activity.state.settings);
        searchTask.activity.searchThread.start();
    }

}
