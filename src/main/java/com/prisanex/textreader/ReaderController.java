/*
 * Drives loading and display of a document. load starts the loader directly or runs a LoadTask on
 * a new thread, refresh stops speech and sets loader state 1, and release stops the ticker and
 * sets state 2. ReaderMessageHandler handles the loader's messages and calls back into
 * needsMoreContent, createTextView and load.
 */
package com.prisanex.textreader;

import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds the reader settings, loader and ticker. The handler, loader and ticker are created later
 * on the UI thread by HandlerSetup, so they are null right after construction.
 */
class ReaderController {
    public final ReaderSettings settings;
    public Handler handler;
    public boolean highlightOnReload;
    DocumentLoader loader;
    TickerThread ticker;
    final ReaderActivity activity;
    final String errorTitle;
    String currentPath;
    /**
     * Scroll position seen by the previous needsMoreContent call, used to tell whether the view
     * has moved since then.
     */
    private int scrollOffset;
    boolean scrollToTop, pendingScroll, backgroundLoad;

    public ReaderController(final ReaderActivity a, final ScrollView sv, final ScrollAnchorLayout lv) {
        activity = a;
        settings = new ReaderSettings(activity);
        errorTitle = activity.getString(R.string.df);
        scrollOffset = 0;
        pendingScroll = backgroundLoad = highlightOnReload = false;
        settings.scrollView = sv;
        settings.pager = lv;
        scrollToTop = false;
        activity.runOnUiThread(new HandlerSetup(this));
    }

    /**
     * Builds a non-focusable, transparent TextView from HTML, using the settings' pixel font size
     * and text color. It is used for notices and errors shown in the pager.
     */
    final TextView createTextView(String source) {
        final Spanned content = Html.fromHtml(source);
        final TextView view = new TextView(settings.activity.getApplicationContext());
        view.setPadding(0, 0, 0, 0);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.fontSize);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setTextColor(settings.textColor);
        view.setFocusable(false);
        view.setText(content);
        return view;
    }

    /**
     * Returns true when the pager's bottom lies within a lookahead below the scroll position. The
     * lookahead is 8 view heights after a scroll and 32 when still. Example with height 1000,
     * scrollY 2000 and no move: 32000 + 2000 = 34000, so a pager bottom of 30000 needs more. Each
     * call updates scrollOffset, so a second call right away sees no move. A paused activity or
     * any exception gives false.
     */
    final boolean needsMoreContent() {
        if (activity.isPaused) return false;
        try {
            final int scrollY = settings.scrollView.getScrollY();
            final int height = settings.scrollView.getHeight();
            final int limit = settings.pager.getBottom();
            final int move = scrollY - scrollOffset;
            scrollOffset = scrollY;
            return (((move != 0) ? height * 8 : height * 32) + scrollY) > limit;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * loader is set by HandlerSetup; calling this before that posted task runs throws
     * NullPointerException.
     */
    public void refresh() {
        TtsController.stopSpeaking();
        loader.setState(1);
    }

    /**
     * With backgroundLoad false the loader's own start is used and detect is not passed. With it
     * true, a new thread opens path through LoadTask with detect.
     */
    public void load(final String path, final boolean detect) {
        currentPath = path;
        if (!backgroundLoad) loader.start(); else new Thread(new LoadTask(this, path, detect)).start();
    }

    /**
     * ticker is nulled so a repeat release skips it. Any throwable from setState is swallowed,
     * including a null loader.
     */
    public void release() {
        if (ticker != null) {
            ticker.stopTicking();
            ticker = null;
        }
        try {
            loader.setState(2);
        } catch (Throwable t) {
        }
    }

}
