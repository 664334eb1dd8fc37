/*
 * Handler callback on the UI thread that dispatches on each message's arg1. Page messages move new
 * views from settings.pages into the pager, tracked by pagesShown, then either wake the loader or
 * set pendingScroll so that a later message 9 retries. Other codes rewind the position, reload,
 * show notices or pad the pager. Every message is reported as handled.
 */
package com.prisanex.textreader;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

class ReaderMessageHandler implements Handler.Callback {
    final HandlerSetup setup;

    ReaderMessageHandler(HandlerSetup initializer) {
        setup = initializer;
    }

    public boolean handleMessage(final Message m) {
        switch (m.arg1) {
            // Case 5 sets position to 0 and falls into case 6, so after subtracting and clamping
            // it stays 0.
            case 5:
                setup.reader.settings.position = 0;
                // falls through
            case 6:
                // Steps back charsBackwards characters, clamped at 0: position 100 with
                // charsBackwards 300 becomes 0. Then it saves the position for currentPath, hides
                // the buttons and reloads.
                setup.reader.settings.position -= setup.reader.settings.charsBackwards;
                if (setup.reader.settings.position < 0) setup.reader.settings.position = 0;
                setup.reader.settings.activity.savePosition(setup.reader.currentPath, setup.reader.settings.position);
                setup.reader.settings.buttonsShown = false;
                setup.reader.refresh();
                break;
            case 0:
                // backgroundLoad stays true afterwards, so later load calls also use the LoadTask
                // path until it is cleared.
                setup.reader.backgroundLoad = true;
                setup.reader.load(setup.reader.currentPath, true);
                break;
            // Full reload: applies highlightOnReload, resets the loader, empties the pager and
            // page list, and sets scrollToTop so that the first page batch in case 3 returns to
            // the top.
            case 1:
                setup.reader.settings.highlightMatches = setup.reader.highlightOnReload;
                setup.reader.loader.reset();
                setup.reader.settings.pager.removeAllViews();
                setup.reader.settings.pages.clear();
                setup.reader.settings.pagesShown = 0;
                setup.reader.scrollToTop = true;
                setup.reader.load(setup.reader.currentPath, false);
                break;
            case 9:
                // pendingScroll is cleared before waking the loader, so later messages do not wake
                // it again until case 3 sets the flag anew.
                if (setup.reader.pendingScroll && setup.reader.needsMoreContent()) {
                    setup.reader.pendingScroll = false;
                    setup.reader.loader.wakeUp();
                }
                break;
            case 7:
                setup.reader.settings.activity.calculateCharOffset(false);
                break;
            case 3:
                // pagesShown advances even when addView runs out of memory, so a page that fails
                // is skipped rather than retried on every message.
                while (setup.reader.settings.pagesShown < setup.reader.settings.pages.size()) {
                    try {
                        View vv = (View) setup.reader.settings.pages.get(setup.reader.settings.pagesShown);
                        setup.reader.settings.pager.addView(vv);
                    } catch (OutOfMemoryError e) {
                    }
                    setup.reader.settings.pagesShown++;
                }
                if (setup.reader.scrollToTop) {
                    setup.reader.settings.scrollView.scrollTo(0, 0);
                    setup.reader.scrollToTop = false;
                }
                // More content is requested at once when the end is near; otherwise a later
                // message 9 retries through pendingScroll.
                if (setup.reader.needsMoreContent()) setup.reader.loader.wakeUp(); else setup.reader.pendingScroll = true;
                break;
            case 10:
                setup.reader.settings.activity.speakNextScreen();
                break;
            case 8:
                setup.reader.settings.activity.showToast(R.string.ce);
                break;
            case 4:
                // Clears all pages and shows an out-of-memory notice; any Error raised while doing
                // so is ignored.
                try {
                    setup.reader.settings.pager.removeAllViews();
                    setup.reader.settings.pages.clear();
                    setup.reader.settings.pagesShown = 0;
                    setup.reader.settings.pager.addView(setup.reader.createTextView("<small><br><br>File loading stopped: out of memory…"));
                } catch (Error e) {
                }
                break;
            case 11:
                // pad the content so it fills at least the visible height
                final int contentHeight = setup.reader.settings.scrollView.getHeight();
                final int fillerHeight = setup.reader.settings.pager.getHeight();
                // Adds a transparent filler for the missing height: a scroll view of 1200 and a
                // pager of 800 give a 400-pixel filler.
                if (fillerHeight < contentHeight) try {
                    final TextView v = new TextView(setup.reader.settings.activity.getApplicationContext());
                    v.setPadding(0, 0, 0, 0);
                    v.setHeight(contentHeight - fillerHeight);
                    v.setBackgroundColor(Color.TRANSPARENT);
                    v.setFocusable(false);
                    setup.reader.settings.pager.addView(v);
                } catch (OutOfMemoryError e) {
                }
                break;
            default:
                break;
        }
        return true;
    }

}
