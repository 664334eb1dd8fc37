package com.prisanex.textreader;

/**
 * Applies the page padding and the settings on the UI thread once the saved position is loaded.
 * The padding can't be set on the loading thread: a view that is already shown throws there.
 */
class ScrollCheckTask implements Runnable {
    final PositionRestorer parent;

    ScrollCheckTask(PositionRestorer p) {
        parent = p;
    }

    public void run() {
        int pad = parent.activity.state.settings.pageFields;
        parent.content.setPadding(pad, pad, pad, pad);
        parent.activity.applySettings();
    }

}
