/*
 * Robolectric tests of FileBrowserActivity through its list rows, menu and started intents. books
 * writes a fixed folder that sets every expected row: files of 1, 5 and 2048 bytes, a sparse 3 MB
 * file, a subfolder with one file and an empty folder. Each row reads as its name, a tab and its
 * second text, and click finds a row by name before clicking its position. granted grants the
 * storage permission before starting, so the browser lists at once; browse alone leaves the
 * permission as it is.
 */
package com.prisanex.textreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppTestSupport {
    /**
     * The only permission the browser requests; granted and the first test both grant it.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE };

    @Test
    public void listsTheHomeFolderOnceReadingIsAllowed() throws Exception {
        File home = books();
        profile().edit().putString("home-folder", home.getPath()).commit();
        FileBrowserActivity browser = browse(new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class));
        // Without the permission the loader shows its single placeholder row, whose name is empty.
        assertEquals(List.of("\tWaiting for file reading permissions…"), rows(browser));
        // Request code 0 is the one the permission result below is delivered with.
        assertEquals(0, shadowOf(browser).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        browser.onRequestPermissionsResult(0, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
        // Folders come first and each group sorts by name ignoring case, so Big.txt falls between
        // b.txt and c.txt. Sizes read 1 byte, 5 bytes, 2 KB and 3 MB, the last for 3 MB plus 10
        // bytes.
        assertEquals(List.of("..\tFolder", "Aside\tFolder", "zeta\tFolder", "a.txt\t1 byte",
                "b.txt\t5 bytes", "Big.txt\t3 MB", "c.txt\t2 KB"), rows(browser));
        assertEquals(home.getPath(), ((TextView) browser.findViewById(R.id.aa)).getText().toString());
        assertEquals(View.GONE, browser.findViewById(R.id.am).getVisibility());

        FileBrowserActivity root = browse(new Intent().putExtra("path", "/"));
        // The root has no parent, so no '..' row is offered.
        assertFalse(rows(root).get(0).startsWith("..\t"));
    }

    @Test
    public void opensFoldersAndGoesBack() throws Exception {
        File home = books();
        FileBrowserActivity browser = granted(new Intent().putExtra("path", home.getPath()));
        // A folder opens in a child browser for result, carrying its own path and the current one
        // as prev.
        click(browser, "zeta");
        ShadowActivity.IntentForResult child = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(new File(home, "zeta").getPath(), child.intent.getStringExtra("path"));
        assertEquals(home.getPath(), child.intent.getStringExtra("prev"));

        FileBrowserActivity inner = browse(child.intent);
        assertEquals(List.of("..\tFolder", "inner.txt\t3 bytes"), rows(inner));
        // '..' in a child browser finishes it, going back to the parent, rather than starting
        // another browser.
        click(inner, "..");
        assertTrue(inner.isFinishing());
    }

    @Test
    public void opensABook() throws Exception {
        File home = books();
        FileBrowserActivity browser = granted(new Intent().putExtra("path", home.getPath()));
        // A book starts ReaderActivity with its full path as the path extra.
        click(browser, "b.txt");
        Intent reader = shadowOf(browser).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(new File(home, "b.txt").getPath(), reader.getStringExtra("path"));
    }

    @Test
    public void showsAndEditsTheHistory() throws Exception {
        File home = books();
        FileBrowserActivity plain = granted(new Intent().putExtra("path", home.getPath()));
        // With no history, the History item with id 0 is left out of the menu.
        assertEquals(null, menu(plain).findItem(0));

        String a = new File(home, "a.txt").getPath();
        String b = new File(home, "b.txt").getPath();
        String c = new File(home, "c.txt").getPath();
        // The history rows keep this stored order, not name order.
        history().edit().putString("list", b + "\n" + a + "\n" + c).commit();
        FileBrowserActivity browser = granted(new Intent().putExtra("path", home.getPath()));
        assertEquals("History", menu(browser).findItem(0).getTitle().toString());
        shadowOf(browser).clickMenuItem(0);
        Intent intent = shadowOf(browser).getNextStartedActivityForResult().intent;
        FileBrowserActivity list = browse(intent);
        assertEquals(List.of("b.txt\t5 bytes", "a.txt\t1 byte", "c.txt\t2 KB"), rows(list));

        // A long click on row 1 asks about a.txt; the negative button keeps all three rows and the
        // positive one removes it.
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 1, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a.txt", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, rows(list).size());
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("b.txt\t5 bytes", "c.txt\t2 KB"), rows(list));
        // The stored list may change after the click returns, so the test polls until the
        // preference no longer holds a.txt.
        waitFor(() -> history().getString("list", "").equals(b + "\n" + c));

        click(list, "c.txt");
        assertEquals(c, shadowOf(list).getNextStartedActivity().getStringExtra("path"));
        // Opening a book from the history also closes the history screen.
        assertTrue(list.isFinishing());
    }

    @Test
    public void showsTheHistoryAtStartUp() throws Exception {
        File home = books();
        // Forty entries make the list scroll before b30.txt can be shown.
        File shelf = shelf("shelf", "b%02d.txt");
        String book = new File(shelf, "b30.txt").getPath();
        history().edit().putString("list", book).commit();
        profile().edit().putString("home-folder", home.getPath()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        FileBrowserActivity launcher = browse(new Intent());
        // The launch opens the history by itself, with request code 1, once the loader has run.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(1, opened.requestCode);
        // Rotation keeps the same launcher, which is the one the history result is delivered to
        // below.
        rotate(launcher);
        assertFalse(launcher.isDestroyed());

        FileBrowserActivity list = browse(opened.intent);
        click(list, "b30.txt");
        assertEquals(book, shadowOf(list).getNextStartedActivity().getStringExtra("path"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Robolectric does not deliver the child's result by itself, so it is passed to the
        // launcher here.
        shadowOf(launcher).receiveResult(opened.intent, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        // On that result the launcher finishes and starts exactly one browser, on the book's
        // folder, with the book scrolled to the top.
        assertTrue(launcher.isFinishing());
        Intent folder = shadowOf(launcher).getNextStartedActivity();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        FileBrowserActivity after = browse(folder);
        assertEquals(shelf.getPath(), after.path);
        assertEquals(rows(after).indexOf("b30.txt\t1 byte"), after.getListView().getFirstVisiblePosition());

        // With the startup setting off, a plain launch stays in the home folder and starts
        // nothing.
        profile().edit().putBoolean("history-at-startup", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        FileBrowserActivity off = browse(new Intent());
        assertEquals(home.getPath(), off.path);
        assertNull(shadowOf(off).getNextStartedActivity());
    }

    @Test
    public void picksAFont() throws Exception {
        File home = books();
        File fonts = shelf("fonts", "f%02d.ttf");
        // The font picker gets the folder and the current font, whose row it scrolls to the top.
        Intent current = new Intent().putExtra("font", true).putExtra("path", fonts.getPath()).putExtra("file", "f30.ttf");
        FileBrowserActivity picker = granted(current);
        assertEquals(rows(picker).indexOf("f30.ttf\t1 byte"), picker.getListView().getFirstVisiblePosition());
        click(picker, "f12.ttf");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // A picked font comes back as res_path with RESULT_OK.
        assertEquals(new File(fonts, "f12.ttf").getPath(), shadowOf(picker).getResultIntent().getStringExtra("res_path"));

        // An empty path means the external storage root, as on launch.
        FileBrowserActivity fresh = granted(new Intent().putExtra("font", true).putExtra("path", ""));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), fresh.path);

        Intent font = new Intent().putExtra("font", true).putExtra("path", home.getPath());

        FileBrowserActivity byDefault = granted(font);
        // Menu item 3 returns an empty res_path; item 4 finishes with no result intent at all.
        shadowOf(byDefault).clickMenuItem(3);
        assertEquals("", shadowOf(byDefault).getResultIntent().getStringExtra("res_path"));
        FileBrowserActivity cancelled = granted(font);
        shadowOf(cancelled).clickMenuItem(4);
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getResultIntent());

        FileBrowserActivity outer = granted(font);
        // Inside the picker a folder opens a child picker that keeps the font flag. Any file
        // picked there, even inner.txt, is passed up, and the outer picker finishes with the same
        // res_path.
        click(outer, "zeta");
        ShadowActivity.IntentForResult child = shadowOf(outer).getNextStartedActivityForResult();
        assertTrue(child.intent.getBooleanExtra("font", false));
        FileBrowserActivity inner = browse(child.intent);
        click(inner, "inner.txt");
        shadowOf(outer).receiveResult(child.intent, shadowOf(inner).getResultCode(), shadowOf(inner).getResultIntent());
        assertTrue(outer.isFinishing());
        assertEquals(new File(home, "zeta/inner.txt").getPath(),
                shadowOf(outer).getResultIntent().getStringExtra("res_path"));
    }

    @Test
    public void picksAFolder() throws Exception {
        File home = books();
        Intent pick = new Intent().putExtra("folder", true).putExtra("path", home.getPath());
        FileBrowserActivity picker = granted(pick);
        // In folder mode a click on a file returns the folder being shown, and so does menu item
        // 5.
        click(picker, "a.txt");
        assertEquals(home.getPath(), shadowOf(picker).getResultIntent().getStringExtra("res_path"));
        FileBrowserActivity chooser = granted(pick);
        shadowOf(chooser).clickMenuItem(5);
        assertEquals(home.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("res_path"));
    }

    @Test
    public void opensSettingsAndExits() throws Exception {
        FileBrowserActivity browser = granted(new Intent().putExtra("path", books().getPath()));
        // Menu item 1 starts SettingsActivity and item 2 finishes the browser.
        shadowOf(browser).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        shadowOf(browser).clickMenuItem(2);
        assertTrue(browser.isFinishing());
    }

    private File books() throws Exception {
        write("a.txt", "1");
        write("b.txt", "12345");
        write("c.txt", new byte[2048]);
        try (RandomAccessFile big = new RandomAccessFile(new File(folder.getRoot(), "Big.txt"), "rw")) {
            // setLength makes a file just over 3 MB without writing its bytes.
            big.setLength(3 * 1024 * 1024 + 10);
        }
        write("zeta/inner.txt", "abc");
        new File(folder.getRoot(), "Aside").mkdir();
        return folder.getRoot();
    }

    /** A folder of forty one-byte files, more than a screen holds. */
    private File shelf(String name, String pattern) throws Exception {
        for (int i = 0; i < 40; i++) {
            // Two-digit names such as b05 keep name order the same as number order.
            write(name + "/" + String.format(pattern, i), "x");
        }
        return new File(folder.getRoot(), name);
    }

    private FileBrowserActivity granted(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return browse(intent);
    }

    private FileBrowserActivity browse(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        FileBrowserActivity browser = start(FileBrowserActivity.class, intent);
        // Any row, the placeholder included, counts as loaded.
        waitFor(() -> browser.getListAdapter().getCount() > 0);
        return browser;
    }

    private static List<String> rows(FileBrowserActivity browser) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = browser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, browser.getListView());
            rows.add(((TextView) row.findViewById(R.id.aa)).getText() + "\t"
                    + ((TextView) row.findViewById(R.id.ac)).getText());
        }
        return rows;
    }

    private static void click(FileBrowserActivity browser, String name) {
        List<String> rows = rows(browser);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(name + "\t")) {
                // The row index serves as both position and id.
                browser.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not in " + rows);
    }

    private static RoboMenu menu(FileBrowserActivity browser) {
        // A fresh RoboMenu filled through onCreateOptionsMenu shows which items the browser adds
        // at this moment.
        RoboMenu menu = new RoboMenu(browser);
        browser.onCreateOptionsMenu(menu);
        return menu;
    }

    private static SharedPreferences profile() {
        // Mode 0 is MODE_PRIVATE; these are the same preference files the loader reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0);
    }

    private static SharedPreferences history() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("history", 0);
    }
}
