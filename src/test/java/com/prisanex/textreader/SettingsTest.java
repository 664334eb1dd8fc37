/*
 * Exercises SettingsActivity through its preference list as a user would: rows are tapped by
 * adapter position, text is typed into edit dialogs and dialog buttons are pressed. Each test then
 * checks the summaries shown on the rows and the values written to the "profile" and "history"
 * preferences. It also checks the result code the activity returns on Back. Preferences are seeded
 * before settings() starts the activity, because the rows show what is stored when they are built.
 */
package com.prisanex.textreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    @Test
    public void showsEveryRowWithItsValue() {
        // Two history entries give the Clear history row its count.
        history().edit().putString("list", "/b/one.txt\n/b/two.txt").commit();
        profile().edit().putString("custom-font-path", "/fonts/Serif.ttf").putString("inactive", "koi8-r;ibm866").commit();
        SettingsActivity settings = settings();
        assertEquals("Text Reader", ((TextView) settings.findViewById(R.id.aa)).getText().toString());
        // Rows appear in screen order as title and summary. Category rows have a null summary, and
        // the font row shows only the file name.
        assertEquals(List.of("Font size: 15 px", "Code font scale, %: 80%", "Page fields: 5 px", "Line spacing: 20%",
                "Font: Serif.ttf", "Code font: Monospace",
                "Home folder: " + Environment.getExternalStorageDirectory().getPath(),
                "Characters to step back: 2000 characters", "History size: 50 books", "Clear history: 2 books",
                "Inactive encodings: koi8-r, ibm866", "Colours: null", "Colour scheme: Custom",
                "Background colour: #ffffee", "Text colour: #000000", "Highlight colour: #ff0000",
                "Behaviour: null",
                "Tap zones left and right: Tap the top third to page up, the bottom third to page down",
                "Back key menu: Back opens the menu, a middle tap the position",
                "Keep screen on: The screen stays on while reading",
                "History at start-up: Show the recent books when the app starts",
                "Don't save position: Books always open at the start", "About: null",
                "Text Reader version 1.0: A reader for text, HTML, FB2 and RTF books"), rows(settings));
    }

    @Test
    public void storesNumbersWithinTheirRanges() {
        SettingsActivity settings = settings();
        // Out-of-range entries are clamped: 250 to 100, 5 to 10, -3 to 0 and 999 to 150, while 1
        // is within range.
        enter(settings, "font_size", "250");
        enter(settings, "mono_scale", "5");
        enter(settings, "page_fields", "-3");
        enter(settings, "line_spacing", "999");
        enter(settings, "chars_backwards", "1");
        enter(settings, "history_size", "22");
        // Only the last value entered is awaited; the earlier ones are then read directly.
        waitFor(() -> profile().getInt("history-size", -1) == 22);
        assertEquals(100, profile().getInt("font-size", 0));
        assertEquals(10, profile().getInt("mono-scale", 0));
        assertEquals(0, profile().getInt("page-fields", -1));
        assertEquals(150, profile().getInt("line-spacing", 0));
        assertEquals(1, profile().getInt("chars-backwards", 0));
        assertEquals("100 px", settings.findPreference("font_size").getSummary());
        // The unit is singular for 1.
        assertEquals("1 character", settings.findPreference("chars_backwards").getSummary());
        assertEquals("22 books", settings.findPreference("history_size").getSummary());
        enter(settings, "history_size", "0");
        assertEquals("0 books", settings.findPreference("history_size").getSummary());
        // Text that is not a number is ignored, and the previous value stays.
        enter(settings, "chars_backwards", "x");
        assertEquals("1 character", settings.findPreference("chars_backwards").getSummary());
    }

    @Test
    public void picksFontsInTheBrowser() {
        profile().edit().putString("custom-font-path", "/fonts/Serif.ttf").commit();
        SettingsActivity settings = settings();
        // The browser opens at the current font's folder with its file name preselected, and its
        // result updates both the summary and the stored path.
        click(settings, settings.findPreference("font_path"));
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getBooleanExtra("font", false));
        assertEquals("/fonts", picker.intent.getStringExtra("path"));
        assertEquals("Serif.ttf", picker.intent.getStringExtra("file"));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("res_path", "/fonts/Sans.ttf"));
        assertEquals("Sans.ttf", settings.findPreference("font_path").getSummary());
        waitFor(() -> profile().getString("custom-font-path", "").equals("/fonts/Sans.ttf"));

        // No code font is set yet, so the browser opens at /fonts with no file preselected.
        click(settings, settings.findPreference("font_mono_path"));
        picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("/fonts", picker.intent.getStringExtra("path"));
        assertNull(picker.intent.getStringExtra("file"));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("res_path", "/m/Mono.ttf"));
        waitFor(() -> profile().getString("mono-font-path", "").equals("/m/Mono.ttf"));
        click(settings, settings.findPreference("font_mono_path"));
        picker = shadowOf(settings).getNextStartedActivityForResult();
        // An empty result resets the code font row to Monospace and stores an empty path.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("res_path", ""));
        assertEquals("Monospace", settings.findPreference("font_mono_path").getSummary());
        waitFor(() -> profile().getString("mono-font-path", "x").isEmpty());
    }

    @Test
    public void picksTheHomeFolder() throws Exception {
        SettingsActivity settings = settings();
        String root = Environment.getExternalStorageDirectory().getPath();
        click(settings, settings.findPreference("home_folder"));
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertTrue(picker.intent.getBooleanExtra("folder", false));
        assertEquals(root, picker.intent.getStringExtra("path"));
        String books = folder.newFolder("books").getPath();
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("res_path", books));
        assertEquals(books, settings.findPreference("home_folder").getSummary());
        waitFor(() -> profile().getString("home-folder", "").equals(books));
        // Choosing the storage root, which is the default, shows the root path but stores an empty
        // value.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("res_path", root));
        assertEquals(root, settings.findPreference("home_folder").getSummary());
        waitFor(() -> profile().getString("home-folder", "x").isEmpty());
    }

    @Test
    public void clearsTheHistoryOnlyWhenConfirmed() {
        history().edit().putString("list", "/b/one.txt").commit();
        SettingsActivity settings = settings();
        // Only the positive button clears the history, and the summary counts the books left.
        Preference clear = row(settings, "Clear history");
        click(settings, clear);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear history?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1 book", clear.getSummary());
        click(settings, clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0 books", clear.getSummary());
        waitFor(() -> history().getString("list", "").isEmpty());
    }

    @Test
    public void choosesInactiveEncodings() {
        SettingsActivity settings = settings();
        Preference inactive = row(settings, "Inactive encodings");
        click(settings, inactive);
        InactiveFontDialog dialog = settings.inactiveDialog;
        assertTrue(dialog.isShowing());
        assertEquals("Inactive encodings", ((TextView) dialog.findViewById(R.id.aa)).getText().toString());
        dialog.findViewById(R.id.am).performClick();
        assertTrue(optionsMenuOpen());
        // Menu item 1 unchecks every encoding. A checked row is an active encoding, so the two
        // left unchecked become the inactive ones.
        dialog.onMenuItemSelected(0, new RoboMenuItem(1));
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            CheckableItem item = (CheckableItem) list.getAdapter().getItem(i);
            assertFalse(item.checked);
            if (!item.summary.equals("koi8-r") && !item.summary.equals("ibm866")) {
                CheckedTextView box = list.getAdapter().getView(i, null, list).findViewById(R.id.aa);
                box.performClick();
                assertTrue(box.isChecked());
            }
        }
        // Dismissing the dialog saves the list separated by semicolons, and the summary shows it
        // separated by commas.
        dialog.dismiss();
        idle();
        assertEquals("koi8-r, ibm866", inactive.getSummary());
        waitFor(() -> profile().getString("inactive", "").equals("koi8-r;ibm866"));
        // Changing the list counts as a change, so Back returns OK.
        back(settings);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void setsTheColourScheme() {
        SettingsActivity settings = settings();
        Preference scheme = row(settings, "Colour scheme");
        click(settings, scheme);
        Dialog choices = ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((ViewGroup) choices.findViewById(android.R.id.content)).getChildAt(0);
        // The default scheme is Custom, at index 2.
        assertEquals(List.of("Dark text on light", "Green on black", "Custom"), items(list));
        assertTrue(list.isItemChecked(2));
        // Picking a fixed scheme closes the dialog, shows its text colour and disables the colour
        // rows; index 1 is stored as theme 2.
        list.performItemClick(null, 1, 1);
        assertFalse(choices.isShowing());
        assertEquals("Green on black", scheme.getSummary());
        assertEquals("#00dd22", settings.findPreference("color_text").getSummary());
        assertFalse(settings.findPreference("color_text").isEnabled());
        waitFor(() -> profile().getInt("theme", 0) == 2);

        click(settings, scheme);
        list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Going back to Custom enables the colour rows again.
        list.performItemClick(null, 2, 2);
        Preference background = settings.findPreference("color_bk");
        assertTrue(background.isEnabled());
        click(settings, background);
        ColorPickerView picker = (ColorPickerView) ((ViewGroup) settings.colorDialog
                .findViewById(android.R.id.content)).getChildAt(0);
        float center = picker.getWidth() / 2f;
        // A tap near the right edge of the picker, then one in its centre. After the second tap
        // the dialog is closed with a colour other than the default #ffffee.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() - 2, center);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() - 2, center);
        touch(picker, MotionEvent.ACTION_DOWN, center, center);
        touch(picker, MotionEvent.ACTION_UP, center, center);
        assertFalse(settings.colorDialog.isShowing());
        // Only the low 24 bits are compared, so alpha in the stored int does not matter.
        int chosen = settings.colorDialog.result & 0xffffff;
        assertTrue(chosen != 0xffffee);
        assertEquals(String.format("#%06x", chosen), background.getSummary());
        waitFor(() -> (profile().getInt("color_bk", 0) & 0xffffff) == chosen);
    }

    @Test
    public void storesTheSwitches() {
        SettingsActivity settings = settings();
        CheckBoxPreference zones = (CheckBoxPreference) settings.findPreference("tap_zones");
        // Each switch is clicked once, flipping it from its default, and tap_zones also changes
        // its summary text.
        click(settings, zones);
        assertEquals("Tap the left third to page up, the right third to page down", zones.getSummary());
        click(settings, settings.findPreference("back_key_menu"));
        click(settings, settings.findPreference("keep_screen_on"));
        click(settings, settings.findPreference("history_startup"));
        click(settings, settings.findPreference("dont_save_pos"));
        waitFor(() -> profile().getBoolean("tap-zones", false) && !profile().getBoolean("back-key-menu", true)
                && !profile().getBoolean("keep-screen-on", true) && !profile().getBoolean("history-at-startup", true)
                && profile().getBoolean("dont-save-pos", false));
    }

    @Test
    public void offersSpeechSettingsWhereTheSystemHasThem() {
        // The speech row appears only when some activity answers the TTS_SETTINGS intent;
        // registering one with the package manager shadow makes it show.
        assertFalse(rows(settings()).contains("Speech settings: Engine, language and speech rate"));
        ResolveInfo speech = new ResolveInfo();
        speech.activityInfo = new ActivityInfo();
        speech.activityInfo.packageName = "com.android.settings";
        speech.activityInfo.name = "TextToSpeechSettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.android.settings.TTS_SETTINGS"), speech);
        assertTrue(rows(settings()).contains("Speech settings: Engine, language and speech rate"));
    }

    @Test
    public void returnsOkOnlyAfterAChange() {
        // Back with nothing changed finishes with RESULT_CANCELED.
        SettingsActivity untouched = settings();
        back(untouched);
        assertTrue(untouched.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

        SettingsActivity changed = settings();
        // A single edited value is enough for Back to return RESULT_OK.
        enter(changed, "font_size", "30");
        back(changed);
        assertEquals(Activity.RESULT_OK, shadowOf(changed).getResultCode());
    }

    private SettingsActivity settings() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        // The preference screen is not there right after start, so it is awaited before any row is
        // used.
        waitFor(() -> settings.getPreferenceScreen() != null);
        return settings;
    }

    private static void back(SettingsActivity settings) {
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the row of the preference in the settings list, as a user does. */
    private static void click(SettingsActivity settings, Preference preference) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity with the adapter's items. Only preferences on the shown
        // list can be clicked, and a missing one fails the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getTitle());
    }

    private static void enter(SettingsActivity settings, String key, String value) {
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        click(settings, preference);
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void touch(ColorPickerView picker, int action, float x, float y) {
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private static Preference row(SettingsActivity settings, String title) {
        // Finds a row by its title across nested categories, and fails the test when no title
        // matches.
        for (Preference preference : preferences(settings.getPreferenceScreen(), new ArrayList<>())) {
            if (title.equals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> rows(SettingsActivity settings) {
        List<String> rows = new ArrayList<>();
        for (Preference preference : preferences(settings.getPreferenceScreen(), new ArrayList<>())) {
            rows.add(preference.getTitle() + ": " + preference.getSummary());
        }
        return rows;
    }

    /**
     * Flattens the tree depth-first in screen order. Categories are descended into, while nested
     * PreferenceScreens are listed but not opened.
     */
    private static List<Preference> preferences(PreferenceGroup group, List<Preference> all) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            all.add(preference);
            if (preference instanceof PreferenceGroup && !(preference instanceof android.preference.PreferenceScreen)) {
                preferences((PreferenceGroup) preference, all);
            }
        }
        return all;
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each adapter item in its String form, as shown in the choice dialog.
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static SharedPreferences profile() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0);
    }

    private static SharedPreferences history() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("history", 0);
    }
}
