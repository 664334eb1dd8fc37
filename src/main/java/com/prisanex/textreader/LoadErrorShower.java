/*
 * Replaces the pager content with one text view that shows errorTitle underlined and the loader's
 * error in italics. Pages and pagesShown are reset so that later page messages start from an empty
 * list.
 */
package com.prisanex.textreader;

class LoadErrorShower implements Runnable {
    final LoadTask task;

    LoadErrorShower(LoadTask t) {
        task = t;
    }

    public void run() {
        task.reader.settings.pager.removeAllViews();
        task.reader.settings.pages.clear();
        task.reader.settings.pagesShown = 0;
        task.reader.settings.pager.addView(task.reader.createTextView("<u>" + task.reader.errorTitle +
                ":</u><br><i>" + task.reader.loader.error + "</i>"));
    }

}
