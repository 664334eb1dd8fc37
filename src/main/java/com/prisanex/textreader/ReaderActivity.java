/*
 * Shows a text document as a vertical stack of page views inside a ScrollView, and turns taps,
 * keys, menu items and dialogs into scrolling, settings changes, searches and text-to-speech.
 * onCreate reads and resolves the document path, builds the scroll view and its root layout, and
 * hands them to a PositionRestorer thread. Most handlers check whether the ReaderController in
 * `state` has been assigned and return early or fall back while it is null. The reading methods
 * share the same screen geometry: the top is scrollY, and the bottom is scrollY + height -
 * fontSize. They walk `state.settings.pages`, skipping a leading child that is not a TextPageView,
 * and map the screen onto character offsets through PositionSpan markers. getVisibleText and
 * getTextFromOffset leave lastPageView and lastPageOffset behind so that speakNextScreen can
 * continue reading from where the previous screen ended.
 */
package com.prisanex.textreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class ReaderActivity extends Activity implements View.OnLongClickListener, View.OnTouchListener {
    /**
     * Holds the settings, the page list, the scroll view and the handler used throughout. It stays
     * null until it is assigned, and onTouch, onKeyDown and onCreateDialog all check for that.
     */
    ReaderController state;
    /**
     * Starts true. applySettings clears it, onResume clears it only once state exists, and onPause
     * sets it again.
     */
    boolean isPaused = true;
    /**
     * Set by onConfigurationChanged, together with savedHeight and savedScrollY, but only when
     * state exists.
     */
    boolean configChanged = false;
    int savedHeight;
    int savedOffset;
    int savedScrollY;
    private ListView encodingListView = null;
    private ListView formatListView = null;
    private Toast toast = null;
    /**
     * Read by case 1 of onCreateDialog, which casts each entry to String.
     */
    List encodings;
    String path;
    /**
     * Window brightness as a fraction from 0 to 1. It is -1 when the system setting could not be
     * read.
     */
    private float brightness;
    /**
     * Event time of the last Back press that showed the exit hint. applySettings resets it to 0,
     * so the first press after loading never exits.
     */
    private long lastBackPressTime;
    /**
     * The last position that savePosition wrote. A call with the same value skips the preferences
     * write, and applySettings resets it to -1 so that the next save always goes through.
     */
    private long lastSavedPosition;
    TextSizeDialog positionDialog = null;
    String[] encodingItems;
    SearchDialog searchDialog = null;
    ProgressDialog progressDialog = null;
    SearchThread searchThread = null;
    DocumentOpener searchSource = null;
    /**
     * Set by readIntentPath. It keeps its value even after onCreate replaces a content URI with a
     * resolved file path.
     */
    private boolean isContentUri = false;
    /**
     * Character offset within lastPageView's text where the last extracted screen of text ended.
     * getTextFromOffset starts reading from here.
     */
    private int lastPageOffset;
    private TextPageView lastPageView;

    /**
     * Queries the content resolver for the MediaStore DATA column of the URI. When the first row
     * names a file that exists, that file path is returned; otherwise the input string comes back
     * unchanged. Any throwable from the query, the read or the close is swallowed, so a failing
     * provider just yields the original string.
     */
    private String resolvePath(String s) {
        ContentResolver cr = getContentResolver();
        String[] projection = { android.provider.MediaStore.Images.Media.DATA };
        Cursor c = null;
        String result = s;
        try {
            c = cr.query(Uri.parse(s), projection, null, null, null);
        } catch (Throwable t) {
        }
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String name1 = c.getString(0);
                    if (new File(name1).exists()) {
                        result = name1;
                    }
                }
            } catch (Throwable t) {
            }
            try {
                c.close();
            } catch (Throwable t) {
            }
        }
        return result;
    }

    /**
     * Skipped while a toast is visible, so repeated messages don't queue up.
     */
    private void showMessage(String message) {
        // Unlike showToast, this never replaces the text of a toast that is already on screen; the
        // new message is simply dropped.
        try {
            if (!isToastShowing()) {
                toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Applies the background colour and the keep-screen-on flag, loads the document, resets the
     * per-session counters, and reads the system brightness. It may start a history update thread,
     * and it clears isPaused last.
     */
    final void applySettings() {
        this.getWindow()
                .setBackgroundDrawable(new ColorDrawable(this.state.settings.bgColor));
        if (this.state.settings.keepScreenOn) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.state.load(this.path, true);
        lastBackPressTime = 0;
        brightness = -1;
        lastSavedPosition = -1;
        try {
            // System brightness runs from 0 to 255, so a value of 128 becomes about 0.502. If the
            // read fails, brightness stays at -1.
            this.brightness = Settings.System.getInt(this.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
        } catch (Throwable t) {
        }
        // The history is only updated when there is a path and the history size is positive; the
        // update runs on its own thread.
        if (this.path != null && state.settings.historySize > 0) {
            new Thread(new HistoryUpdateTask(this)).start();
        }
        isPaused = false;
    }

    /**
     * Reports true only when the toast has a view and that view is currently shown. A null view,
     * or any throwable, counts as not showing.
     */
    private boolean isToastShowing() {
        if (toast != null) {
            try {
                View view = toast.getView();
                return view != null && view.isShown();
            } catch (Throwable t) {
            }
        }
        return false;
    }

    /**
     * Collects the text currently on screen. It takes everything from the line at the top edge
     * through the line under the bottom edge, and records where it stopped in lastPageView and
     * lastPageOffset. It clears lastPageView first, so when no page reaches past the bottom edge,
     * speakNextScreen has nothing to continue from. Any exception yields an empty string.
     */
    private String getVisibleText() {
        StringBuilder result = null;
        lastPageView = null;
        try {
            final int pcount = state.settings.pagesShown;
            int i = 0;
            StringBuilder sb = new StringBuilder();
            // Index 0 is skipped when it holds a leading child that is not a TextPageView.
            if (pcount > 0 && !(state.settings.pages.get(0) instanceof TextPageView)) {
                i++;
            }
            int y1 = state.settings.scrollView.getScrollY();
            // The bottom edge leaves out the last fontSize pixels, matching the scroll step in
            // onTouch. With scrollY 1000, height 900 and fontSize 30, the text is read from y 1000
            // to y 1870.
            int y2 = y1 + state.settings.scrollView.getHeight() - state.settings.fontSize;
            TextPageView startPage = null;
            TextPageView endPage = null;
            TextView startPart = null;
            TextView endPart = null;
            for (; i < pcount; i++) {
                View child = (View) state.settings.pages.get(i);
                // The first text page whose bottom lies below the top edge is the start page. Its
                // text is taken from the start of the line at the top edge to the end of the page.
                if ((child.getBottom() > y1) && (child instanceof TextPageView)) {
                    startPage = (TextPageView) child;
                    startPart = startPage.content;
                    if (startPart != null) {
                        Layout layout = startPart.getLayout();
                        int lineFrom = layout
                                .getLineForVertical(y1 - startPage.getTop());
                        int offset1 = layout.getLineStart(lineFrom);
                        CharSequence cs = startPart.getText();
                        sb.append(cs.subSequence(offset1, cs.length()));
                        sb.append('\n');
                        break;
                    }
                }
            }
            // This loop resumes at the start page's index, so the start page is seen again. It can
            // become the end page, and the endPage != startPage check stops its text from being
            // appended twice. If no start page was found, i already equals pcount and the loop
            // does nothing.
            for (; i < pcount; i++) {
                View child = (View) state.settings.pages.get(i);
                if (!(child instanceof TextPageView)) {
                    continue;
                }
                endPage = (TextPageView) child;
                endPart = endPage.content;
                if (endPart != null) {
                    if (child.getBottom() > y2) {
                        Layout layout = endPart.getLayout();
                        // Adding 1 includes the line lying under the bottom edge, so the cut falls
                        // at the start of the following line.
                        int lineTo = layout
                                .getLineForVertical(y2 - endPage.getTop()) + 1;
                        int offset2 = layout.getLineStart(lineTo);
                        sb.append(endPart.getText().subSequence(0, offset2));
                        this.lastPageView = endPage;
                        this.lastPageOffset = offset2;
                        break;
                    } else if (endPage != startPage) {
                        sb.append(endPart.getText());
                        sb.append('\n');
                    }
                }
            }
            // When the screen lies within a single page, the text built so far is discarded and
            // replaced by the one slice from the top-edge line to just after the bottom-edge line.
            if (startPage != null && startPage == endPage && startPart != null
                    && endPart != null) {
                Layout layout = startPart.getLayout();
                int lineFrom = layout
                        .getLineForVertical(y1 - startPage.getTop());
                int offset1 = layout.getLineStart(lineFrom);
                layout = endPart.getLayout();
                int lineTo = layout
                        .getLineForVertical(y2 - endPage.getTop()) + 1;
                int offset2 = layout.getLineStart(lineTo);
                sb = new StringBuilder();
                sb.append(startPart.getText().subSequence(offset1, offset2));
                this.lastPageView = endPage;
                this.lastPageOffset = offset2;
            }
            result = sb;
        } catch (Exception e) {
            result = new StringBuilder();
        }
        // The Unicode minus U+2212 becomes an ASCII hyphen, and each pair of newlines becomes one.
        // The replace is a single pass, so three newlines become two.
        return result.toString().replace('\u2212', '-').replace("\n\n", "\n");
    }

    /**
     * Works like getVisibleText, but the start comes from lastPageView and lastPageOffset instead
     * of the scroll position, so consecutive calls read on without gaps or repeats. The start page
     * is found by identity. If it is no longer among the shown pages, the first loop uses up every
     * index and the result is empty. Unlike getVisibleText, it does not clear lastPageView first.
     */
    private String getTextFromOffset() {
        StringBuilder result = null;
        try {
            final int pcount = state.settings.pagesShown;
            int i = 0;
            StringBuilder sb = new StringBuilder();
            int y1 = state.settings.scrollView.getScrollY();
            int offset1 = this.lastPageOffset;
            TextPageView startPage = this.lastPageView;
            int y2 = y1 + state.settings.scrollView.getHeight() - state.settings.fontSize;
            TextPageView endPage = null;
            TextView startPart = null;
            TextView endPart = null;
            for (; i < pcount; i++) {
                View child = (View) state.settings.pages.get(i);
                // The start page contributes its text from the saved offset to its end, followed
                // by a newline.
                if (child == startPage && startPage.content != null) {
                    startPart = startPage.content;
                    CharSequence cs = startPart.getText();
                    sb.append(cs.subSequence(offset1, cs.length()));
                    sb.append('\n');
                    break;
                }
            }
            // Resumes at the start page's index. The child != startPage check keeps a start page
            // that ends above the bottom edge from being added twice.
            for (; i < pcount; i++) {
                View child = (View) state.settings.pages.get(i);
                if (!(child instanceof TextPageView)) {
                    continue;
                }
                endPage = (TextPageView) child;
                endPart = endPage.content;
                if (endPart != null) {
                    if (child.getBottom() > y2) {
                        Layout layout = endPart.getLayout();
                        int lineTo = layout
                                .getLineForVertical(y2 - endPage.getTop()) + 1;
                        int offset2 = layout.getLineStart(lineTo);
                        sb.append(endPart.getText().subSequence(0, offset2));
                        this.lastPageView = endPage;
                        this.lastPageOffset = offset2;
                        break;
                    } else if (child != startPage) {
                        sb.append(endPart.getText());
                        sb.append('\n');
                    }
                }
            }
            // If the start and end are the same page, only the slice from the saved offset to the
            // bottom-edge cut is kept.
            if (startPage != null && startPage == endPage && endPart != null
                    && startPage.content != null) {
                Layout layout = endPart.getLayout();
                int lineTo = layout
                        .getLineForVertical(y2 - endPage.getTop()) + 1;
                int offset2 = layout.getLineStart(lineTo);
                sb = new StringBuilder();
                sb.append(startPage.content.getText().subSequence(offset1, offset2));
                this.lastPageView = endPage;
                this.lastPageOffset = offset2;
            }
            result = sb;
        } catch (Exception e) {
            result = new StringBuilder();
        }
        return result.toString().replace('\u2212', '-').replace("\n\n", "\n");
    }

    /**
     * Sets the encoding list to 70% and the format list to 55% of the display width; on a 1080 px
     * display that gives 756 and 594 px. Lists that have not been created are skipped, and any
     * exception leaves the width unchanged.
     */
    final void resizeDialogLists() {
        if (encodingListView != null) {
            try {
                DisplayMetrics dm = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                ViewGroup.LayoutParams lp = encodingListView.getLayoutParams();
                lp.width = (int) (dm.widthPixels * 0.7);
                encodingListView.setLayoutParams(lp);
                encodingListView.forceLayout();
            } catch (Exception e) {
            }
        }
        if (formatListView != null) {
            try {
                DisplayMetrics dm = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                ViewGroup.LayoutParams lp = formatListView.getLayoutParams();
                lp.width = (int) (dm.widthPixels * 0.55);
                formatListView.setLayoutParams(lp);
                formatListView.forceLayout();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Finds the character position at the top of the screen and saves it through savePosition. Any
     * exception is swallowed, and nothing is saved when no text page, no content or no
     * PositionSpan is found.
     */
    private void updateBookmark() {
        try {
            final int y1 = state.settings.scrollView.getScrollY();
            int i = 0;
            TextPageView startPage = null;
            TextView startPart = null;
            if (state.settings.pagesShown > 0
                    && !(state.settings.pages.get(0) instanceof TextPageView)) {
                i++;
            }
            // Starts with the first text page as the default, so if every page ends above the top
            // edge, that first page is still used.
            if (i < state.settings.pagesShown) {
                View v = (View) state.settings.pages.get(i);
                if (v instanceof TextPageView) {
                    startPage = (TextPageView) v;
                }
            }

            // search for start view
            for (; i < state.settings.pagesShown; i++) {
                View child = (View) state.settings.pages.get(i);
                if ((child.getBottom() > y1) && (child instanceof TextPageView)) {
                    startPage = (TextPageView) child;
                    break;
                }
            }
            if (startPage == null) {
                return;
            }
            startPart = startPage.content;
            if (startPart == null) {
                return;
            }
            final Layout layout = startPart.getLayout();
            int displayLine = layout.getLineForVertical(y1 - startPage.getTop());
            int offset1 = layout.getLineStart(displayLine);
            // A non-empty span that starts exactly at the query end is left out of getSpans.
            // Moving the end one character further brings a marker that begins at the line start
            // into the query, as long as at least two characters remain.
            if (startPart.length() - offset1 > 1) {
                offset1 += 1;
            }
            Spanned spanned = (Spanned) startPart.getText();
            PositionSpan spans[] = spanned.getSpans(0, offset1,
                    PositionSpan.class);
            long position = -1;
            if (spans.length > 0) {
                // Takes the greatest marker offset at or before the top line; markers at 4000,
                // 4210 and 4385 give 4385.
                position = spans[spans.length - 1].offset;
                for (final PositionSpan span : spans) {
                    if (position < span.offset) {
                        position = span.offset;
                    }
                }
            } else {
                // If no marker comes before the top line, the smallest marker offset anywhere on
                // the page is used instead.
                spans = spanned.getSpans(0, spanned.length(),
                        PositionSpan.class);
                if (spans.length > 0) {
                    position = spans[0].offset;
                    for (final PositionSpan span : spans) {
                        if (position > span.offset) {
                            position = span.offset;
                        }
                    }
                }
            }
            if (position != -1) {
                savePosition(this.path, position);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A "path" extra takes priority; it is what the browser and the settings restart pass, and it
     * sets isContentUri when it holds a content URI. Otherwise intent data is used: a content URI
     * is kept whole as a string, and anything else is reduced to its path.
     */
    private String readIntentPath() {
        String path = null;
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A non-String value under "path" throws ClassCastException, which is caught, and
                // path then stays null.
                path = (String) bundle.get("path");
            }
        } catch (Exception e) {
        }
        if (path != null) {
            this.isContentUri = path.startsWith("content://");
        } else {
            try {
                Uri uri = getIntent().getData();
                if (uri != null) {
                    if ("content".equals(uri.getScheme())) {
                        path = uri.toString();
                    } else {
                        path = uri.getPath();
                    }
                }
            } catch (Exception e) {
            }
            if (path != null && path.startsWith("content://")) {
                this.isContentUri = true;
            }
        }
        return path;
    }

    /**
     * Scrolls so that the line holding lastPageOffset sits at the top of the screen, then speaks
     * from that offset. getTextFromOffset moves lastPageView and lastPageOffset forward, so each
     * call reads the next screen. Nothing happens when no previous end was recorded, and nothing
     * is spoken when the extracted text is empty.
     */
    void speakNextScreen() {
        if (this.lastPageView == null || this.lastPageView.content == null) {
            return;
        }
        int i = this.lastPageView.content
                .getLayout()
                .getLineForOffset(this.lastPageOffset);
        int y1 = this.lastPageView.content
                .getLayout().getLineTop(i);
        // The scroll target is the line's top inside the page content plus the page's top within
        // the root layout.
        this.state.settings.scrollView.scrollTo(0,
                y1 + this.lastPageView.getTop());
        String text = getTextFromOffset();
        if (text.length() > 0) {
            TtsController.speak(text, this);
        }
    }

    /**
     * Reuses a toast that is on screen by swapping its text; otherwise a new toast is made. Either
     * way it is shown, and any throwable is ignored.
     */
    public void showToast(int messageId) {
        try {
            if (isToastShowing()) {
                toast.setText(messageId);
            } else {
                toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
            }
            toast.show();
        } catch (Throwable t) {
        }
    }

    /**
     * Synchronized with updateProgress. On success the loaded position triggers a reload and a
     * save. In every case the progress dialog is dismissed and searchSource is closed, so searchSource
     * must be set before this runs.
     */
    public synchronized void onPositionLoaded(long result) {
        if (result != -1) {
            state.settings.position = result;
            state.highlightOnReload = true;
            saveSettings();
        } else {
            // On -1, nothing is saved; instead a message with arg1 set to 8 is posted to the
            // controller's handler.
            Message msg = new Message();
            msg.arg1 = 8;
            state.handler.sendMessage(msg);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // This runs on both outcomes, after the dialog is dismissed.
        searchSource.close();
    }

    /**
     * The position always goes into the settings, but the preferences write is skipped when it
     * equals the last value written.
     */
    public void savePosition(String filepath, long position) {
        state.settings.position = position;
        if (lastSavedPosition == position) {
            return;
        }
        lastSavedPosition = position;
        // only the tail of long paths is used as the preference key
        final int maxLenTitle = 80;
        // A path of 100 characters keeps its last 80, characters 20 to 99. Two paths that share
        // those 80 characters therefore share a key.
        if (filepath.length() > maxLenTitle) {
            int len = filepath.length();
            filepath = filepath.substring(len - maxLenTitle, len);
        }
        SharedPreferences sharedPrefs = this.getSharedPreferences("lastpos", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The key is removed when dontSavePos is set or the position is zero or negative;
        // otherwise the long is stored. The editor is committed on a PositionCommitThread.
        if (state.settings.dontSavePos) {
            editor.remove(filepath);
        } else if (position > 0) {
            editor.putLong(filepath, position);
        } else {
            editor.remove(filepath);
        }
        new PositionCommitThread(this, editor).start();
    }

    /**
     * Estimates the character position at the top of the screen and hands it to a SearchTask
     * thread. A search from the start skips the estimate and passes 0. When the visible pages or
     * their position spans can't be found, 200 is used. Any throwable while measuring gives 0.
     */
    public void calculateCharOffset(boolean fromStart) {
        long offset = 0;
        if (!fromStart) {
            try {
                long offset1 = 0;
                long offset2 = 0;
                TextPageView startPage = null;
                TextPageView endPage = null;
                TextView startPart = null;
                TextView endPart = null;
                final int pcount = state.settings.pagesShown;
                int first = 0;
                if (pcount > 0
                        && !(state.settings.pages.get(0) instanceof TextPageView)) {
                    first++;
                }
                // Both edge searches start from the first text page. The end search does not
                // resume where the start search stopped.
                final int y1 = state.settings.scrollView.getScrollY();
                // search for start view
                for (int i = first; i < pcount; i++) {
                    View child = (View) state.settings.pages.get(i);
                    if ((child.getBottom() > y1) && (child instanceof TextPageView)) {
                        startPage = (TextPageView) child;
                        startPart = startPage.content;
                        break;
                    }
                }
                final int y2 = y1 + state.settings.scrollView.getHeight() - state.settings.fontSize;
                // search for end view
                for (int i = first; i < pcount; i++) {
                    View child = (View) state.settings.pages.get(i);
                    if ((child.getBottom() > y2) && (child instanceof TextPageView)) {
                        endPage = (TextPageView) child;
                        endPart = endPage.content;
                        break;
                    }
                }
                if (startPage == null || endPage == null || startPart == null
                        || endPart == null) {
                    // fallback offset when the visible pages are not known
                    offset = 200;
                } else {
                    Layout layout = startPart.getLayout();
                    Spanned spanned = (Spanned) startPart.getText();
                    int displayLine = layout
                            .getLineForVertical(y1 - startPage.getTop());
                    int offset1Line = layout.getLineStart(displayLine);
                    // A line start of 0 is raised to 1 so that the span query covers at least the
                    // first character.
                    if (offset1Line == 0) {
                        offset1Line = 1;
                    }
                    PositionSpan spans[] = spanned.getSpans(0,
                            offset1Line, PositionSpan.class);
                    layout = endPart.getLayout();
                    spanned = (Spanned) endPart.getText();
                    int displayLine2 = layout
                            .getLineForVertical(y2 - endPage.getTop());
                    int offset2Line = layout.getLineStart(displayLine2);
                    if (offset2Line == 0) {
                        offset2Line = 1;
                    }
                    PositionSpan spans2[] = spanned
                            .getSpans(0, offset2Line, PositionSpan.class);
                    // Both edges need a marker at or before them; otherwise the fixed fallback of
                    // 200 is used.
                    if (spans.length > 0 && spans2.length > 0) {
                        offset1 = spans[spans.length - 1].offset;
                        for (final PositionSpan span : spans) {
                            if (offset1 < span.offset) {
                                offset1 = span.offset;
                            }
                        }
                        offset2 = spans2[spans2.length - 1].offset;
                        for (final PositionSpan span : spans2) {
                            if (offset2 < span.offset) {
                                offset2 = span.offset;
                            }
                        }
                        // When both edges share the same last marker, the distance between the two
                        // line starts is added to it. For example, a marker at 5000 with lines
                        // starting at 40 and 940 on one page gives 5900.
                        if (offset2 == offset1) {
                            offset = offset1 + offset2Line - offset1Line;
                            if (startPage != endPage) {
                                try {
                                    // Across pages, the full text length of every page from the
                                    // start page up to, but not including, the end page is added.
                                    // Any throwable during this walk falls back to offset2.
                                    int i = first;
                                    while (i < pcount && startPage != state.settings.pages.get(i)) {
                                        i++;
                                    }
                                    while (i < pcount) {
                                        View child = (View) state.settings.pages.get(i);
                                        if (endPage == child) {
                                            break;
                                        }
                                        offset += ((TextView) child).getText().length();
                                        i++;
                                    }
                                } catch (Throwable t) {
                                    offset = offset2;
                                }
                            }
                        } else {
                            // When the edges have different markers, the marker at the bottom edge
                            // is used as it is.
                            offset = offset2;
                        }
                    } else {
                        // fallback offset when no position span is visible
                        offset = 200;
                    }
                }
            } catch (Throwable t) {
                offset = 0;
            }
        }
        // The activity is passed twice: once as itself and once as the second SearchTask argument.
        new Thread(new SearchTask(this, offset, fromStart, this)).start();
    }

    public void saveSettings() {
        // The controller is refreshed before the font size is read and written to the "profile"
        // preferences. That commit runs on an InactiveCommitThread, and the position is then
        // saved, subject to the unchanged-value skip in savePosition.
        this.state.refresh();
        SharedPreferences.Editor commit = this.getSharedPreferences("profile",
                MODE_PRIVATE).edit();
        commit.putInt("font-size", this.state.settings.fontSize);
        new InactiveCommitThread(this, commit).start();
        this.savePosition(this.path, this.state.settings.position);
    }

    /**
     * totalSize is set only once the document is complete. The percent is offset*100/totalSize,
     * so 3000 of 12000 gives 25. A zero total skips the update.
     */
    public synchronized void updateProgress(final long offset) {
        // searchSource must be non-null here, as in onPositionLoaded.
        if (this.searchSource.document.exhausted) {
            this.state.settings.totalSize = offset;
        }
        if (this.state.settings.totalSize != 0 && progressDialog != null) {
            // offset * 100 is computed as a long before the cast, so large offsets do not overflow
            // an int during the multiplication.
            this.progressDialog
                    .setProgress((int) (offset * 100 / this.state.settings.totalSize));
        }
    }

    /**
     * While TTS is playing, keys pass through untouched. Otherwise volume up and volume down
     * change window brightness in steps of 0.05 within 0.05..1. Both the down and up events
     * are consumed, so system volume never changes.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (TtsController.isPlaying()) {
            return super.dispatchKeyEvent(event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        this.brightness = (float) (this.brightness + 0.05);
                        if (this.brightness > 1) {
                            this.brightness = 1;
                        }
                    } else {
                        this.brightness = (float) (this.brightness - 0.05);
                        if (this.brightness < 0.05) {
                            this.brightness = 0.05f;
                        }
                    }
                    // When the system brightness could not be read, brightness starts at -1.
                    // Volume up then steps it through -0.95, -0.90 and so on, leaving the window
                    // untouched until it turns positive, while a single volume down clamps it
                    // straight to 0.05.
                    if (this.brightness > 0) {
                        WindowManager.LayoutParams lp = this.getWindow()
                                .getAttributes();
                        lp.screenBrightness = this.brightness;
                        this.getWindow().setAttributes(lp);
                    }
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    // Called with the result of the other activity
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Request code 1 comes from the settings item in onOptionsItemSelected. On RESULT_OK, the
        // activity restarts with the current path as an extra, and readIntentPath prefers that
        // extra.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // restart activity to apply new settings
                    Intent startIntent = new Intent(this, ReaderActivity.class);
                    startIntent.putExtra("path", this.path);
                    startActivity(startIntent);
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration _newConfig) {
        // The old scroll view height and scroll offset are recorded before the new layout takes
        // effect. Open dialogs and lists are then resized to the new screen.
        super.onConfigurationChanged(_newConfig);
        if (state != null) {
            this.configChanged = true;
            savedHeight = state.settings.scrollView.getHeight();
            savedScrollY = state.settings.scrollView.getScrollY();
        }
        if (positionDialog != null) {
            positionDialog.resizeToScreen(this);
        }
        if (searchDialog != null) {
            searchDialog.resizeToActivity(this);
        }
        resizeDialogLists();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(final Bundle bundle) {
        // Finishes at once when no path can be read. A content URI is replaced by a file path when
        // the media store gives one that exists. The long-click and touch listeners sit on the
        // root layout, so touch coordinates are in content space. The remaining setup happens on a
        // PositionRestorer thread.
        super.onCreate(bundle);
        this.path = readIntentPath();
        if (this.path == null) {
            finish();
            return;
        }
        if (this.path.startsWith("content://")) {
            this.path = resolvePath(this.path);
        }
        ScrollView sv = new ScrollView(this);
        setContentView(sv);
        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScrollAnchorLayout rootView = new ScrollAnchorLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setOnLongClickListener(this);
        rootView.setOnTouchListener(this);
        sv.addView(rootView);
        sv.setBackgroundColor(Color.TRANSPARENT);
        rootView.setBackgroundColor(Color.TRANSPARENT);
        new Thread(new PositionRestorer(this, this, sv, rootView)).start();
    }

    /**
     * Ids: 1 is the encoding list, 2 the format list, 3 the position dialog, 4 the search
     * dialog, 5 progress. Ids 1 to 4 give null while state is not ready. showDialog caches each
     * dialog after its first creation, so list contents are fixed at that time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        int checked_index = -1;
        String value = null;
        String[] items;

        switch (id) {
            case 1:
                if (this.state != null) {
                    final List list = this.encodings;
                    // A null encodings list gives an empty array and therefore an empty dialog.
                    encodingItems = new String[list != null ? list.size() : 0];
                    for (int k = 0; k < encodingItems.length; ++k) {
                        value = (String) list.get(k);
                        // The entry that exactly matches the current encoding is checked and
                        // scrolled to the top of the list.
                        if (this.state.settings.encoding.compareTo(value) == 0) {
                            checked_index = k;
                        }
                        encodingItems[k] = value;
                    }
                    encodingListView = new ListView(this);
                    ArrayAdapter adapter = new ArrayAdapter<>(this,
                            R.layout.ab, R.id.ad, encodingItems);
                    encodingListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    encodingListView.setAdapter(adapter);
                    encodingListView
                            .setOnItemClickListener(new EncodingSelectListener(this));

                    dialog = new Dialog(this, R.style.ab);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(encodingListView);
                    // Called after encodingListView is assigned so that the width rule applies to
                    // this new list.
                    resizeDialogLists();
                    encodingListView.setItemChecked(checked_index, true);
                    // scroll to current item
                    encodingListView.setSelectionFromTop(checked_index, 0);
                }
                break;
            case 2:
                if (this.state != null) {
                    items = this.getResources().getStringArray(R.array.aa);
                    formatListView = new ListView(this);
                    ArrayAdapter adapter = new ArrayAdapter<>(this,
                            R.layout.ab, R.id.ad, items);
                    formatListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    formatListView.setAdapter(adapter);
                    // The current format index picks the checked row.
                    formatListView.setItemChecked(
                            this.state.settings.format, true);
                    formatListView.setOnItemClickListener(new PageSelectListener(
                            this));
                    dialog = new Dialog(this, R.style.ab);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(formatListView);
                    resizeDialogLists();
                }
                break;
            case 3:
                if (this.state != null) {
                    // Each dialog object is created once and reused, but it is rebound to the
                    // current settings every time this method runs.
                    if (positionDialog == null) {
                        positionDialog = new TextSizeDialog(this);
                    }
                    positionDialog.bindSettings(this.state.settings);
                    final Button defButton = positionDialog
                            .findViewById(R.id.ah);
                    defButton.setOnClickListener(new PrevClickListener(
                            this));
                    final SeekBar seek = positionDialog.findViewById(
                            R.id.af);
                    seek.setOnSeekBarChangeListener(positionDialog);
                    dialog = positionDialog;
                }
                break;
            case 4:
                if (this.state != null) {
                    if (searchDialog == null) {
                        searchDialog = new SearchDialog(this);
                    }
                    searchDialog.populate(this.state.settings);
                    final Button defButton = searchDialog
                            .findViewById(R.id.ah);
                    defButton.setOnClickListener(new NextClickListener(
                            this));
                    dialog = searchDialog;
                }
                break;
            case 5:
                // The progress dialog is built even when state is null. Cancelling it reaches
                // DialogCancelListener.
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(R.string.av);
                // A max of 100 matches the percent from updateProgress.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.setMax(100);
                progressDialog
                        .setOnCancelListener(new DialogCancelListener(this));
                dialog = progressDialog;
                return dialog;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item ids match the cases in onOptionsItemSelected: 1 speaks the screen, 2 lists
        // encodings, 3 picks the format, 4 searches, 5 opens settings, and 6 exits.
        menu.add(0, 1, 0, R.string.ag);
        menu.add(0, 2, 0, R.string.ad);
        menu.add(0, 3, 0, R.string.ac);
        menu.add(0, 4, 0, R.string.af);
        menu.add(0, 5, 0, R.string.ae);
        menu.add(0, 6, 0, R.string.ah);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (this.state != null) {
            // The controller is released before the framework tears the activity down.
            this.state.release();
        }
        super.onDestroy();
    }

    /**
     * With backKeyMenu set, Back opens the options. Otherwise a second press within
     * 2000 ms exits: presses at 10000 and 11500 exit, while 10000 and 12500 show the hint again.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Until the book has loaded there are no settings, so Back does what it does by
                // default.
                if (state == null) {
                    return super.onKeyDown(keyCode, event);
                }
                if (state.settings.backKeyMenu) {
                    updateBookmark();
                    // If speech was playing, Back only stops it and shows a message; the options
                    // are not opened.
                    if (TtsController.stopSpeaking()) {
                        showMessage(getString(R.string.ay));
                    } else {
                        if (isToastShowing()) {
                            toast.cancel();
                        }
                        DialogUtils.showOptions(this);
                    }
                } else {
                    // Uses the key event's own timestamp, so the 2000 ms window is measured
                    // between presses.
                    long currentTime = event.getEventTime();
                    if (currentTime - lastBackPressTime < 2000L) {
                        if (isToastShowing()) {
                            toast.cancel();
                        }
                        finish();
                    } else {
                        updateBookmark();
                        // lastBackPressTime is not updated when speech was stopped, so the next
                        // press shows the hint again instead of exiting.
                        if (TtsController.stopSpeaking()) {
                            showMessage(getString(R.string.ay) + '\n' + getString(R.string.az));
                        } else {
                            showMessage(getString(R.string.az));
                            lastBackPressTime = currentTime;
                        }
                    }
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Saves the bookmark, then shows the position dialog. Because showDialog caches dialogs,
        // the settings are rebound and the size is fitted on every call. Returning false leaves
        // the long click unconsumed.
        updateBookmark();
        showDialog(3);
        if (positionDialog != null) {
            positionDialog.bindSettings(state.settings);
            positionDialog.resizeToScreen(this);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 3:
                showDialog(2);
                // The list is resized after showDialog, because a cached dialog keeps the width
                // from its first showing.
                resizeDialogLists();
                updateBookmark();
                break;
            case 2:
                // The encoding list is gathered on a separate thread.
                new Thread(new EncodingListBuilder(this)).start();
                updateBookmark();
                break;
            case 4:
                updateBookmark();
                showDialog(4);
                if (searchDialog != null) {
                    // The search dialog is repopulated because showDialog hands back the cached
                    // instance.
                    searchDialog.populate(this.state.settings);
                    searchDialog.resizeToActivity(this);
                }
                break;
            case 5:
                Intent intent = new Intent(this, SettingsActivity.class);
                // Request code 1 is the one onActivityResult handles.
                startActivityForResult(intent, 1);
                updateBookmark();
                break;
            case 1:
                boolean playing;
                String str = getVisibleText();
                if (str.length() > 0) {
                    // The ready flag makes the aw message appear only on the first successful
                    // start and is then cleared.
                    if (TtsController.ready) {
                        showMessage(getString(R.string.aw));
                        TtsController.ready = false;
                    }
                    playing = TtsController.speak(str, this);
                } else {
                    // With no visible text, nothing is spoken and no failure toast is shown.
                    playing = true;
                }
                if (!playing) {
                    showToast(R.string.ax);
                }
                break;

            case 6:
                updateBookmark();
                // Content-flagged paths, and a book whose state has not been set yet, finish
                // without saveAndExit.
                if (this.isContentUri || this.state == null) {
                    finish();
                } else {
                    DialogUtils.saveAndExit(this, this.path);
                    finish();
                }
                if (isToastShowing()) {
                    toast.cancel();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // isPaused is set before the bookmark is saved and speech is shut down.
        this.isPaused = true;
        this.updateBookmark();
        TtsController.shutdown();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Before state exists, isPaused is left set, because applySettings is where it gets
        // cleared.
        if (this.state != null) {
            this.isPaused = false;
        }
        TtsController.enable();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        // Only the reading position is saved; nothing is written to outState.
        updateBookmark();
    }

    /**
     * Taps act only on release. The top or left third scrolls back one
     * screen, the bottom or right third scrolls forward, and the middle opens a dialog. A step is
     * height - fontSize, so a 900 px view with 30 px text moves 870 px and one line overlaps.
     * Returning false still lets long clicks fire.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (state == null) {
            return false;
        }
        int action = 0;
        int height = state.settings.scrollView.getHeight();

        // With tap zones on, only the horizontal position of the release matters; with a 900 px
        // width, x below 300 goes back and x above 600 goes forward.
        if (this.state.settings.tapZones) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (positionDialog != null && positionDialog.isShowing()) {
                    return false;
                }
                int x = (int) event.getX();
                int width = state.settings.scrollView.getWidth();
                if (x < width / 3) {
                    action = 1;
                } else if (x > (width * 2) / 3) {
                    action = 2;
                } else {
                    action = 3;
                }
            }
        } else {
            int y = (int) event.getY();
            // y is in root layout coordinates, which scroll with the content. With buttons shown,
            // touches within the first height/3 pixels of the content are passed on untouched.
            if (y < height && state.settings.buttonsShown && y < height / 3) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (positionDialog != null && positionDialog.isShowing()) {
                    return false;
                }
                // Subtracting scrollY turns y into a screen position. With height 900, a release
                // at screen y 200 goes back, one at 650 goes forward (650 + 300 > 900), and one at
                // 450 counts as the middle.
                y -= state.settings.scrollView.getScrollY();

                int h3 = height / 3;
                if (y - h3 < 0) {
                    action = 1;
                } else if (y + h3 > height) {
                    action = 2;
                } else {
                    action = 3;
                }
            }
        }
        switch (action) {
            case 1:
                // fontSize - height is negative, so this scrolls up by one screen less one line.
                state.settings.scrollView.scrollBy(0, state.settings.fontSize - height);
                break;
            case 2:
                state.settings.scrollView.scrollBy(0, height - state.settings.fontSize);
                break;
            case 3:
                // The middle tap opens whichever of the position dialog and the options menu the
                // back key does not, so both stay reachable.
                if (state.settings.backKeyMenu) {
                    updateBookmark();
                    showDialog(3);
                    if (positionDialog != null) {
                        positionDialog.bindSettings(this.state.settings);
                        positionDialog.resizeToScreen(this);
                    }
                } else {
                    updateBookmark();
                    DialogUtils.showOptions(this);
                }
                // The middle tap is reported as a click, so click handling and accessibility see
                // it as one.
                view.performClick();
                break;
        }
        return false;
    }

}
