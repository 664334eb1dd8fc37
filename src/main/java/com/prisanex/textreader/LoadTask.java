package com.prisanex.textreader;

class LoadTask implements Runnable {
    final String path;
    final ReaderController reader;
    final boolean keepPosition;

    LoadTask(ReaderController r, String p, boolean silent) {
        reader = r;
        path = p;
        keepPosition = silent;
    }

    public void run() {
        // open returns true on failure. The error view is then built on the UI thread.
        if (reader.loader.open(path, keepPosition)) reader.activity.runOnUiThread(new LoadErrorShower(this));
    }

}
