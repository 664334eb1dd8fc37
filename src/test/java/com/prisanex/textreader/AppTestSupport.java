/*
 * Base class for the Robolectric tests. Every activity started through start is kept with its
 * controller, so that pause and rotate can drive it and stopActivities can tear it down after each
 * test. The app loads on its own threads and posts back to the main looper, so tests settle
 * through waitFor and idle rather than a single idle call. Books are written as files under the
 * per-test temporary folder.
 */
package com.prisanex.textreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: books written to a temporary folder, and the wait for the app's threads. */
abstract class AppTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled only by start; an activity built any other way cannot be paused or rotated through
     * these helpers.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void stopActivities() {
        for (ActivityController<?> controller : started) {
            try {
                // An activity the app already finished can throw when driven through these states;
                // the catch lets teardown go on with the rest.
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        idle();
    }

    /** Pauses the activity as Android does when another one covers it. */
    void pause(Activity activity) {
        controller(activity).pause();
        idle();
    }

    /** Turns the device, as a user does; the activity handles the change itself. */
    void rotate(Activity activity) {
        // The leading '+' adds land to the current qualifiers; configurationChange then passes the
        // new configuration to the same instance, which BrowserTest checks is not destroyed.
        RuntimeEnvironment.setQualifiers("+land");
        controller(activity).configurationChange();
        idle();
    }

    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : started) {
            // Matched by identity, so only the exact instance start returned is found.
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    File write(String name, byte[] content) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Creates any subfolders named in the path, as for zeta/inner.txt.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    File write(String name, String content) throws IOException {
        // Text is stored as UTF-8, so a non-ASCII character adds more than one byte to the size
        // the browser shows.
        return write(name, content.getBytes(StandardCharsets.UTF_8));
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // The controller is kept for teardown and for pause and rotate; idle then runs work the
        // activity posted while starting.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Opens a book from the browser, as its "path" extra, and waits for the pages. */
    ReaderActivity read(File book) {
        // Only the path extra, as the browser sends it, rather than an ACTION_VIEW uri.
        Intent intent = new Intent().putExtra("path", book.getPath());
        return loaded(start(ReaderActivity.class, intent));
    }

    /** Waits until the reader's loader has read its book to the end or filled the lookahead. */
    static ReaderActivity loaded(ReaderActivity reader) {
        // All must hold together: the state and loader exist, pages are in the pager, the loader
        // thread is parked in WAITING, and nothing is queued on the main looper.
        waitFor(() -> reader.state != null && reader.state.loader != null
                && reader.state.settings.pager.getChildCount() > 0
                && reader.state.loader.getState() == Thread.State.WAITING
                && shadowOf(Looper.getMainLooper()).isIdle());
        return reader;
    }

    /** The text of every page on screen. */
    static String text(ReaderActivity reader) {
        StringBuilder sb = new StringBuilder();
        // Only TextPageView children count, and the text of consecutive pages is joined with no
        // separator.
        for (int i = 0; i < reader.state.settings.pager.getChildCount(); i++) {
            View page = reader.state.settings.pager.getChildAt(i);
            if (page instanceof TextPageView) {
                sb.append(((TextPageView) page).content.getText());
            }
        }
        return sb.toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) {
        // 1000 rounds with a 10 ms sleep give the ten-second bound; idle runs before each check so
        // that posted results are applied first.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether an options menu panel has been opened, as a window of its own. */
    static boolean optionsMenuOpen() {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            if (name.startsWith("AtchDlg")) {
                return true;
            }
        }
        return false;
    }
}
