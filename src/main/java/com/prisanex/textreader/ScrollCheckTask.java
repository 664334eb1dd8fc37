package com.prisanex.textreader;

/**
 * Runs restorePosition on the UI thread once the saved position is loaded.
 */
class ScrollCheckTask implements Runnable {
    final PositionRestorer parent;

    ScrollCheckTask(PositionRestorer p) {
        parent = p;
    }

    public void run() {
        parent.activity.applySettings();
    }

}
