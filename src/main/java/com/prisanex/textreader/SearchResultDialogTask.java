package com.prisanex.textreader;

class SearchResultDialogTask implements Runnable {
    final SearchTask searchTask;

    SearchResultDialogTask(SearchTask mt) {
        searchTask = mt;
    }

    public void run() {
        searchTask.activity.showDialog(5);
        searchTask.activity.progress.setProgress(0);
        // Progress starts at lastTime as a percentage of savedPosition, so 250 of 1000 gives 25.
        // It is skipped while restoring or when savedPosition is 0, which avoids dividing by zero.
        if (!searchTask.restoring && searchTask.activity.controller.settings.savedPosition > 0)
            searchTask.activity.progress.setProgress((int) (searchTask.activity.controller.settings.lastTime * 100
                    / searchTask.activity.controller.settings.savedPosition));
        searchTask.activity.searchThread =
                new SearchThread(searchTask.target, searchTask.activity.documentOpener.document, searchTask.activity.controller.settings);
        searchTask.activity.searchThread.start();
    }

}
