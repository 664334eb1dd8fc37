/*
 * Opens path through the loader on a worker thread. When open returns true, the error view is
 * posted to the UI thread, because views can only be changed there.
 */
package com.prisanex.textreader;

class LoadTask implements Runnable {
    final String path;
    final ReaderController reader;
    final boolean detect;

    LoadTask(ReaderController r, String p, boolean d) {
        reader = r;
        path = p;
        detect = d;
    }

    public void run() {
        if (reader.loader.open(path, detect)) reader.activity.runOnUiThread(new LoadErrorShower(this));
    }

}
