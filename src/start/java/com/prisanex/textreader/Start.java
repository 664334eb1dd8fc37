/*
 * Command-line entry that runs the app once under Robolectric and prints what it shows. main
 * stores the absolute target in a system property and runs the Host class through JUnitCore. It
 * exits with 2 for bad usage, 1 when the run fails and 0 otherwise. Host chooses browse for a
 * folder and read for anything else. Both poll the main looper with waitFor until the app's
 * background work has posted its results.
 */
package com.prisanex.textreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts Text Reader in its host, Robolectric, which runs the app from its manifest. Given a folder,
 * it launches the LAUNCHER activity with the home folder setting pointed there, grants the storage
 * permission as a user would, and prints the rows the browser shows. Given a book, it opens
 * ReaderActivity with ACTION_VIEW on the file and prints the text of its first screen.
 */
public class Start {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start FOLDER_OR_BOOK");
            System.exit(2);
        }
        // System properties are JVM-wide, so the Host run under Robolectric's runner can read the
        // path that main was given.
        System.setProperty("textreader.start", new File(args[0]).getAbsolutePath());
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's run inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void start() throws Exception {
            File target = new File(System.getProperty("textreader.start"));
            if (target.isDirectory()) {
                browse(target);
            } else {
                read(target);
            }
        }

        private void browse(File folder) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the loader thread finds the new home folder when it
            // reads the profile.
            app.getSharedPreferences("profile", 0).edit()
                    .putString("home-folder", folder.getPath()).commit();
            // The launcher is resolved from the manifest rather than named; the cast below
            // requires it to be a FileBrowserActivity.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            FileBrowserActivity browser = (FileBrowserActivity) Robolectric
                    .buildActivity(launcher, launch).setup().get();
            // Waits until the loader has built its adapter and ListAdapterRunnable has installed
            // it; at that point the list still shows the permission placeholder.
            waitFor(() -> browser.adapter != null && browser.getListAdapter() == browser.adapter);
            // The user grants the storage permission that the browser asked for.
            String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
            shadowOf(app).grantPermissions(permissions);
            // Called directly because no permission prompt is shown here; request code 0 matches
            // the one the loader asked with.
            browser.onRequestPermissionsResult(0, permissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
            idle();
            System.out.println(folder.getPath());
            ListAdapter adapter = browser.getListAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is inflated fresh with no recycled view; R.id.aa holds the name and
                // R.id.ac the size or kind.
                View row = adapter.getView(i, null, browser.getListView());
                System.out.println("  " + ((TextView) row.findViewById(R.id.aa)).getText()
                        + "\t" + ((TextView) row.findViewById(R.id.ac)).getText());
            }
        }

        private void read(File book) throws Exception {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book));
            ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, view)
                    .setup().visible().get();
            // The scroll view must have a height, or every page would count as below the screen
            // and nothing would print.
            waitFor(() -> reader.state != null && reader.state.settings.pagesShown > 0
                    && reader.state.settings.scrollView.getHeight() > 0);
            int height = reader.state.settings.scrollView.getHeight();
            for (Object page : reader.state.settings.pages) {
                // Skips pages that are not text pages and those starting at or below the bottom
                // edge.
                if (!(page instanceof TextPageView) || ((View) page).getTop() >= height) {
                    continue;
                }
                TextView content = ((TextPageView) page).content;
                Layout layout = content.getLayout();
                int top = ((View) page).getTop();
                // Stops at the first line whose bottom passes the screen height, so a partly
                // visible last line is left out; trailing whitespace is stripped from each printed
                // line.
                for (int line = 0; line < layout.getLineCount()
                        && top + layout.getLineBottom(line) <= height; line++) {
                    System.out.println(content.getText().subSequence(layout.getLineStart(line),
                            layout.getLineEnd(line)).toString().replaceAll("\\s+$", ""));
                }
            }
        }

        private static void waitFor(java.util.function.BooleanSupplier ready) throws Exception {
            // At most 500 rounds of about 10 ms, roughly five seconds; a timeout raises nothing,
            // so the steps after it run on whatever state there is.
            for (int i = 0; i < 500 && !ready.getAsBoolean(); i++) {
                idle();
            }
            // One more idle after the condition holds lets work posted in that last round run.
            idle();
        }

        private static void idle() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the app's background threads time to post to the main looper.
            Thread.sleep(10);
        }
    }
}
