/*
 * Drives ReaderActivity under Robolectric the way a user would: a book is written to a temporary
 * folder and opened, and then the shown page text, its spans, the scroll position and stored
 * preferences are checked. Options are switched by writing the "profile" preferences before a book
 * is opened. Results are read back from the "lastpos" preferences, keyed by file path, and from
 * the "history" preferences. Results that appear later are awaited with waitFor on a condition.
 * Where a test must show that nothing was written, it sleeps a fixed 200 ms instead. Menus are
 * driven by item id, and their dialogs are reached through fields of the activity.
 */
package com.prisanex.textreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTestSupport {
    /**
     * Cyrillic prose with no byte-order mark and no declared charset. It is encoded below as
     * windows-1251 and as KOI8-R, so the reader must tell the two apart from the bytes alone. It
     * is also the book whose encoding is switched from the menu.
     */
    private static final String RUSSIAN = "В начале было слово, и слово было у Бога, и слово было Бог. "
            + "Оно было в начале у Бога. Все через него начало быть, и без него ничто не начало быть, "
            + "что начало быть. В нем была жизнь, и жизнь была свет человеков. И свет во тьме светит, "
            + "и тьма не объяла его. Был человек, посланный от Бога; имя ему Иоанн.";

    @Test
    public void showsEachFormat() throws Exception {
        // Plain text keeps its line break as is.
        String txt = text(read(write("plain.txt", "First line\nSecond line")));
        assertTrue(txt, txt.contains("First line\nSecond line"));

        // Covers named, hexadecimal and decimal entities, a semicolon in ordinary text that must
        // not end an entity, and a script body that must not be shown.
        ReaderActivity html = read(write("page.htm", "<html><body><h1>Title</h1>"
                + "<p>Tom &amp; Jerry &laquo;run&raquo; &#x41;&#66;</p><p>Grasp; the rope</p><script>hidden()</script></body></html>"));
        String shown = text(html);
        // Each paragraph is indented with four no-break spaces, and the &#x41;&#66; pair must come
        // out as AB.
        assertTrue(shown, shown.contains("\u00A0\u00A0\u00A0\u00A0Tom & Jerry \u00ABrun\u00BB AB"));
        assertTrue(shown, shown.contains("\u00A0\u00A0\u00A0\u00A0Grasp; the rope"));
        // Script content is dropped rather than shown as text.
        assertFalse(shown, shown.contains("hidden"));
        // The h1 heading is rendered as a bold StyleSpan over its text, not as markup.
        assertTrue(hasStyle(html, "Title", Typeface.BOLD));

        // FB2: the description block, title-info included, is skipped, and only the body is shown.
        ReaderActivity fb2 = read(write("book.fb2", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook><description><title-info>Meta</title-info></description><body>"
                + "<title><p>Chapter</p></title><p>Some <emphasis>stressed</emphasis> words</p>"
                + "</body></FictionBook>"));
        // Runs of spaces are collapsed first, so the check does not depend on how the reader
        // spaces the emphasis element.
        shown = text(fb2).replaceAll(" +", " ");
        assertTrue(shown, shown.contains("Chapter"));
        assertTrue(shown, shown.contains("Some stressed words"));
        assertFalse(shown, shown.contains("Meta"));
        // The emphasis element becomes an italic StyleSpan.
        assertTrue(hasStyle(fb2, "stressed", Typeface.ITALIC));

        // RTF with code page 1252 mixes a hex escape, escaped braces, and a Unicode escape
        // followed by a one-character fallback that must be skipped. The font table must not leak
        // into the text.
        shown = text(read(write("doc.rtf", "{\\rtf1\\ansi\\ansicpg1252{\\fonttbl{\\f0 Arial;}}"
                + "\\f0 Caf\\'e9 \\{x\\} \\u1078?end\\par Next}")));
        // The question mark after the Unicode escape is consumed as its fallback, so the letter
        // runs straight into "end".
        assertTrue(shown, shown.contains("Caf\u00e9 {x} \u0436end"));
        // A par control word starts a new paragraph with the same four-space indent as HTML.
        assertTrue(shown, shown.contains("\u00A0\u00A0\u00A0\u00A0Next"));
        assertFalse(shown, shown.contains("Arial"));

        // A zip holding a text entry and an HTML entry. The shown text must include the HTML
        // entry's words with the h2 tag stripped, even though the tag sits inside a p.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("note.txt"));
            out.write("a note".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("story.html"));
            out.write("<p>The <h2>story</h2> inside".getBytes("UTF-8"));
        }
        shown = text(read(write("books.zip", zip.toByteArray())));
        assertTrue(shown, shown.contains("story"));
        assertFalse(shown, shown.contains("<h2>"));

        // A VIEW intent with a file URI, as another app would send, opens the book directly.
        File viewed = write("viewed.txt", "Opened by another app");
        shown = text(loaded(start(ReaderActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(viewed)))));
        assertTrue(shown, shown.contains("Opened by another app"));

        // A content URI is read through the ContentResolver. The shadow resolver supplies the
        // stream, so no file exists for this book.
        Uri content = Uri.parse("content://com.example.books/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(content, () -> new ByteArrayInputStream("From a provider".getBytes()));
        shown = text(loaded(start(ReaderActivity.class, new Intent(Intent.ACTION_VIEW, content))));
        assertTrue(shown, shown.contains("From a provider"));
    }

    @Test
    public void detectsEncodings() throws Exception {
        // UTF-8 byte-order mark followed by UTF-8 text.
        byte[] utf8 = concat(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, "Привет".getBytes("UTF-8"));
        assertTrue(text(read(write("bom8.txt", utf8))).startsWith("Привет"));
        // Big-endian UTF-16 mark followed by UTF-16BE text.
        byte[] utf16 = concat(new byte[] { (byte) 0xFE, (byte) 0xFF }, "Привет".getBytes("UTF-16BE"));
        assertTrue(text(read(write("bom16.txt", utf16))).startsWith("Привет"));
        // FF FE 00 00 must be taken as the UTF-32LE mark, not as a UTF-16LE mark followed by a NUL
        // character.
        byte[] utf32 = concat(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }, "Привет".getBytes("UTF-32LE"));
        assertTrue(text(read(write("bom32.txt", utf32))).startsWith("Привет"));

        // No mark here, so the charset must come from the XML declaration.
        String xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><FictionBook><body><p>Привет</p></body></FictionBook>";
        assertTrue(text(read(write("named.fb2", xml.getBytes("windows-1251")))).contains("Привет"));
        // Charset taken from the content attribute of the HTML meta tag.
        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=koi8-r\">"
                + "</head><body><p>Привет</p></body></html>";
        assertTrue(text(read(write("named.html", html.getBytes("KOI8-R")))).contains("Привет"));
        // RTF hex escapes are decoded with the code page named by ansicpg; both upper and lower
        // case hex digits must be accepted.
        String rtf = "{\\rtf1\\ansi\\ansicpg1251 \\'cf\\'F0\\'e8\\'E2\\'e5\\'f2}";
        assertTrue(text(read(write("cyr.rtf", rtf))).contains("Привет"));

        // With no mark or declaration, the encoding is chosen from the bytes and recorded, in
        // lower case, in settings.encoding.
        ReaderActivity cp1251 = read(write("cp1251.txt", RUSSIAN.getBytes("windows-1251")));
        assertEquals("windows-1251", cp1251.state.settings.encoding);
        assertTrue(text(cp1251).contains(RUSSIAN));
        ReaderActivity koi8 = read(write("koi8.txt", RUSSIAN.getBytes("KOI8-R")));
        assertEquals("koi8-r", koi8.state.settings.encoding);
        assertTrue(text(koi8).contains(RUSSIAN));
    }

    @Test
    public void loadsMoreWhileScrollingAndPadsShortBooks() throws Exception {
        // 4000 lines are more than the first load shows, so a further load is left pending.
        ReaderActivity reader = read(write("long.txt", lines(4000)));
        assertTrue(reader.state.pendingScroll);
        // pagesShown is captured before scrolling so the test can tell that a later load appended
        // pages.
        int pages = reader.state.settings.pagesShown;
        reader.state.settings.scrollView.scrollTo(0, reader.state.settings.pager.getHeight());
        waitFor(() -> reader.state.settings.pagesShown > pages);

        // A one-line book still fills the screen: the pager must be at least as tall as the scroll
        // view.
        ReaderActivity small = read(write("short.txt", "Just a line"));
        int screen = small.state.settings.scrollView.getHeight();
        assertTrue(screen > 0);
        assertTrue(small.state.settings.pager.getHeight() >= screen);
    }

    @Test
    public void pagesByTaps() throws Exception {
        ReaderActivity reader = read(write("long.txt", lines(2000)));
        int height = reader.state.settings.scrollView.getHeight();
        // The expected page step is the visible height minus the font size; for example, 480 - 15
        // gives 465 pixels.
        int step = height - reader.state.settings.fontSize;
        // Tap coordinates are in pager space, and a tap near the bottom of the screen pages down
        // by exactly one step.
        tap(reader, 10, height - 5);
        assertEquals(step, reader.state.settings.scrollView.getScrollY());
        // After one step, the screen's middle lies at step + height / 2. A tap there does not
        // scroll but opens the position dialog.
        tap(reader, 10, step + height / 2);
        assertEquals(step, reader.state.settings.scrollView.getScrollY());
        assertTrue(reader.positionDialog.isShowing());
        reader.positionDialog.dismiss();
        // A tap near the top of the visible area pages back up to 0.
        tap(reader, 10, step + 5);
        assertEquals(0, reader.state.settings.scrollView.getScrollY());

        // With tap zones on, the left and right thirds page instead of the top and bottom. With
        // back-key-menu off, a middle tap opens the options menu instead.
        prefs().edit().putBoolean("tap-zones", true).putBoolean("back-key-menu", false).commit();
        reader = read(write("long2.txt", lines(2000)));
        int width = reader.state.settings.scrollView.getWidth();
        // The right edge pages down even when tapped at the very top.
        tap(reader, width - 5, 5);
        assertEquals(step, reader.state.settings.scrollView.getScrollY());
        // The left edge pages up even when tapped at the bottom of the visible area.
        tap(reader, 5, step + height - 5);
        assertEquals(0, reader.state.settings.scrollView.getScrollY());
        assertFalse(optionsMenuOpen());
        tap(reader, width / 2, 5);
        assertTrue(optionsMenuOpen());
    }

    @Test
    public void savesAndRestoresThePosition() throws Exception {
        File book = write("long.txt", lines(2000));
        ReaderActivity reader = read(book);
        // Pausing after a scroll must store the character offset of the shown text under the file
        // path.
        reader.state.settings.scrollView.scrollTo(0, 3000);
        pause(reader);
        waitFor(() -> lastPosition(book) > 0);
        long saved = lastPosition(book);

        // On reopening, page 0 is a row of two buttons; the second one steps back chars-backwards
        // characters.
        prefs().edit().putInt("chars-backwards", 100).commit();
        ReaderActivity again = read(book);
        LinearLayout buttons = (LinearLayout) again.state.settings.pages.get(0);
        assertEquals(2, buttons.getChildCount());
        String book0 = lines(2000);
        // The book reopens at the saved offset. The lines are ASCII, so byte and character offsets
        // coincide.
        assertTrue(text(again).startsWith(book0.substring((int) saved, (int) saved + 20)));
        // Stepping back moves the stored position exactly 100 characters earlier: saved - 100.
        buttons.getChildAt(1).performClick();
        waitFor(() -> lastPosition(book) == saved - 100);
        loaded(again);
        assertTrue(text(again).startsWith(book0.substring((int) saved - 100, (int) saved - 80)));
        ((LinearLayout) again.state.settings.pages.get(0)).getChildAt(0).performClick();
        waitFor(() -> lastPosition(book) == 0 && text(again).startsWith("Line 0 "));
        assertTrue(again.state.settings.pages.get(0) instanceof TextPageView);

        // With dont-save-pos set, pausing writes nothing. The check is that a write never happens,
        // so it sleeps instead of polling.
        prefs().edit().putBoolean("dont-save-pos", true).commit();
        ReaderActivity forgetful = read(book);
        forgetful.state.settings.scrollView.scrollTo(0, 3000);
        pause(forgetful);
        Thread.sleep(200);
        assertEquals(0, lastPosition(book));
    }

    @Test
    public void goesToAPosition() throws Exception {
        File book = write("long.txt", lines(2000));
        ReaderActivity reader = read(book);
        reader.state.settings.scrollView.scrollTo(0, 500);
        // A long click on the pager opens the position dialog, whose slider spans the file length
        // in bytes.
        reader.state.settings.pager.performLongClick();
        SeekBar slider = reader.positionDialog.findViewById(R.id.af);
        assertEquals(book.length(), slider.getMax());
        // Confirming 30000 reloads from that offset, stores it, resets the scroll to 0, and leaves
        // a LinearLayout as the pager's first child, as when opening mid-book.
        slider.setProgress(30000);
        reader.positionDialog.findViewById(R.id.ah).performClick();
        assertFalse(reader.positionDialog.isShowing());
        waitFor(() -> text(reader).startsWith(lines(2000).substring(30000, 30020)));
        assertEquals(30000, lastPosition(book));
        assertTrue(reader.state.settings.pager.getChildAt(0) instanceof LinearLayout);
        assertEquals(0, reader.state.settings.scrollView.getScrollY());
    }

    @Test
    public void changesTheEncodingFromTheMenu() throws Exception {
        // windows-1251 is made inactive too, yet as the book's current encoding it must still be
        // listed and checked, while the other inactive ones are left out.
        prefs().edit().putString("inactive", "koi8-r;utf-16le;windows-1251").commit();
        File book = write("cp1251.txt", RUSSIAN.getBytes("windows-1251"));
        ReaderActivity reader = read(book);
        // Menu item 2 opens dialog 1, the list of encodings.
        shadowOf(reader).clickMenuItem(2);
        waitFor(() -> shadowOf(reader).getDialogById(1) != null);
        ListView list = list(shadowOf(reader).getDialogById(1));
        List<String> shown = java.util.Arrays.asList(reader.encodingItems);
        assertFalse(shown.contains("koi8-r"));
        assertFalse(shown.contains("utf-16le"));
        assertTrue(shown.contains("utf-8"));
        int current = shown.indexOf("windows-1251");
        assertTrue(list.isItemChecked(current));
        // The items must already be in sorted order: a TreeSet copy must print the same as the
        // list.
        assertEquals(new java.util.TreeSet<>(shown).toString(), new java.util.ArrayList<>(shown).toString()
                .replace("[", "[").replace("]", "]"));
        int utf8 = shown.indexOf("utf-8");
        // Rereading the windows-1251 bytes as UTF-8 yields replacement characters, and the choice
        // is saved as the encoding preference.
        list.performItemClick(null, utf8, utf8);
        waitFor(() -> text(reader).contains("\uFFFD"));
        assertEquals("utf-8", prefs().getString("encoding", null));
    }

    @Test
    public void changesTheFormatFromTheMenu() throws Exception {
        ReaderActivity reader = read(write("page.html", "<p>Tagged <b>text</b></p>"));
        assertFalse(text(reader).contains("<p>"));
        // Menu item 3 opens dialog 2 with four formats; for an .html file, index 1 is checked, and
        // index 0 shows the source unparsed.
        shadowOf(reader).clickMenuItem(3);
        ListView list = list(shadowOf(reader).getDialogById(2));
        assertEquals(4, list.getCount());
        assertTrue(list.isItemChecked(1));
        list.performItemClick(null, 0, 0);
        waitFor(() -> text(reader).contains("<p>Tagged <b>text</b></p>"));
    }

    @Test
    public void searchesTheBook() throws Exception {
        // Two matches about 800 lines apart with different capitalisation, so the case option
        // decides which one is found.
        String content = lines(800) + "A Needle here.\n" + lines(800) + "Another needle.\n" + lines(100);
        File book = write("hay.txt", content);
        ReaderActivity reader = read(book);
        shadowOf(reader).clickMenuItem(4);
        SearchDialog dialog = reader.searchDialog;
        ((EditText) dialog.findViewById(R.id.ai)).setText("  ");
        dialog.findViewById(R.id.ah).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.ai)).setText("needle");
        dialog.findViewById(R.id.ah).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> lastPosition(book) > 0 && text(reader).contains("Needle"));
        // The search runs behind a cancelable progress dialog.
        assertTrue(shadowOf(reader.progressDialog).isCancelable());
        loaded(reader);
        long first = lastPosition(book);
        // The book reopens at, or up to 4096 characters before, the match, not necessarily exactly
        // at it.
        assertTrue(first <= content.indexOf("A Needle") && first > content.indexOf("A Needle") - 4096);
        // The match is marked with a ForegroundColorSpan.
        assertTrue(highlighted(reader, "Needle"));
        LinearLayout buttons = (LinearLayout) reader.state.settings.pages.get(0);
        // After a search, page 0 holds three buttons, and the third finds the next match.
        assertEquals(3, buttons.getChildCount());

        buttons.getChildAt(2).performClick();
        waitFor(() -> lastPosition(book) > first && text(reader).contains("Another needle"));

        // Matching case from the start, "Needle" skips the lowercase line and finds the first
        // match again.
        search(reader, "Needle", true, true);
        waitFor(() -> lastPosition(book) == first && text(reader).contains("A Needle"));
        // Lowercase "needle" with case matched finds only the second line.
        search(reader, "needle", true, true);
        waitFor(() -> lastPosition(book) > first && text(reader).contains("Another needle"));

        // A miss is reported as a "Not found" toast.
        search(reader, "haystack", false, false);
        waitFor(() -> "Not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelsASearch() throws Exception {
        // 40000 lines keep the search running long enough to be cancelled part way.
        ReaderActivity reader = read(write("huge.txt", lines(40000)));
        search(reader, "haystack", false, true);
        waitFor(() -> reader.searchThread != null);
        // Cancelling the progress dialog ends the search with "Not found", and the search position
        // must stop short of half the book.
        reader.progressDialog.cancel();
        waitFor(() -> "Not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reader.searchSource.document.source.getPosition() < lines(40000).length() / 2);
    }

    @Test
    public void readsAloud() throws Exception {
        ReaderActivity reader = read(write("long.txt", lines(2000)));
        // Menu item 1 starts reading aloud. The shadow engine's init callback has to be fired by
        // hand before anything is spoken.
        shadowOf(reader).clickMenuItem(1);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech speech = shadowOf(engine);
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speech.getLastSpokenText().startsWith("Line 0 "));
        idle();
        // Text is spoken in several chunks, and the view scrolls along as it goes.
        assertTrue(speech.getSpokenTextList().size() >= 2);
        assertTrue(reader.state.settings.scrollView.getScrollY() > 0);
        String book = lines(2000);
        String first = speech.getSpokenTextList().get(0);
        String second = speech.getSpokenTextList().get(1);
        assertFalse(second.contains("Line 0 "));
        // The second chunk must begin at or after the tail of the first, so no text is spoken
        // twice.
        assertTrue(book.indexOf(second.substring(0, 20)) >= book.indexOf(first.substring(first.length() - 20)));

        // Back stops the speech.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(speech.isStopped());
    }

    @Test
    public void setsBrightnessWithTheVolumeKeys() throws Exception {
        // System brightness 128 out of 255 is the starting point for the window brightness.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 128);
        ReaderActivity reader = read(write("book.txt", "Some text"));
        // Volume up is consumed and adds 0.05 to the brightness: 128 / 255 + 0.05 is about 0.552.
        assertTrue(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(128 / 255f + 0.05f, reader.getWindow().getAttributes().screenBrightness, 0.001);
        // Thirty steps down would pass zero, but the value stops at 0.05.
        for (int i = 0; i < 30; i++) {
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        assertEquals(0.05f, reader.getWindow().getAttributes().screenBrightness, 0.001);
        // Thirty steps up stop at full brightness, 1.0.
        for (int i = 0; i < 30; i++) {
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }
        assertEquals(1f, reader.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void backKeyAndExit() throws Exception {
        // With no book there is no state: Back is still consumed, touches are not, and menu item 6
        // is handled.
        ReaderActivity unloaded = start(ReaderActivity.class, new Intent());
        assertTrue(unloaded.state == null && unloaded.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(unloaded.onTouch(new View(unloaded), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)));
        assertTrue(shadowOf(unloaded).clickMenuItem(6));

        ReaderActivity reader = read(write("book.txt", "Some text"));
        // By default, Back opens the options menu and leaves the activity running.
        pressBack(reader, 1000);
        assertTrue(optionsMenuOpen());
        assertFalse(reader.isFinishing());

        prefs().edit().putBoolean("back-key-menu", false).commit();
        ReaderActivity twice = read(write("book2.txt", "Some text"));
        // With back-key-menu off, the first Back only shows a warning.
        pressBack(twice, 10000);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        // A press 2500 ms later is too late to be the second press and starts the wait again, so
        // the press 1500 ms after it exits.
        pressBack(twice, 12500);
        assertFalse(twice.isFinishing());
        pressBack(twice, 14000);
        assertTrue(twice.isFinishing());

        // Menu item 6 exits a book opened through a VIEW intent and still saves its position.
        File viewed = write("viewed.txt", lines(2000));
        ReaderActivity exiting = loaded(start(ReaderActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(viewed))));
        exiting.state.settings.scrollView.scrollTo(0, 3000);
        shadowOf(exiting).clickMenuItem(6);
        assertTrue(exiting.isFinishing());
        waitFor(() -> lastPosition(viewed) > 0);
    }

    @Test
    public void restartsWithChangedSettings() throws Exception {
        File book = write("book.txt", "Some text");
        ReaderActivity reader = read(book);
        // Menu item 5 starts SettingsActivity for a result.
        shadowOf(reader).clickMenuItem(5);
        Intent settings = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Keep-screen-on is set by default.
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        prefs().edit().putInt("font-size", 40).putInt("theme", 2).putBoolean("keep-screen-on", false).commit();
        // An OK result finishes the reader and starts it again with the book path. The new
        // instance then shows font size 40, theme 2's #00dd22 text at full alpha, and no
        // keep-screen-on flag.
        shadowOf(reader).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(reader.isFinishing());
        Intent restart = shadowOf(reader).getNextStartedActivity();
        assertEquals(book.getPath(), restart.getStringExtra("path"));
        ReaderActivity again = loaded(start(ReaderActivity.class, restart));
        TextView page = ((TextPageView) again.state.settings.pages.get(0)).content;
        assertEquals(40f, page.getTextSize(), 0.01);
        assertEquals(0xFF00DD22, page.getCurrentTextColor());
        assertEquals(0, again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void keepsTheHistory() throws Exception {
        // History is a newline-separated list, newest first, with each path once, so reopening a
        // moves it ahead of b.
        File a = write("a.txt", "A");
        File b = write("b.txt", "B");
        read(a);
        read(b);
        read(a);
        SharedPreferences history = RuntimeEnvironment.getApplication().getSharedPreferences("history", 0);
        waitFor(() -> history.getString("list", "").equals(a.getPath() + "\n" + b.getPath()));

        File c = write("c.txt", "C");
        prefs().edit().putInt("history-size", 3).commit();
        // Blank entries in a stored list are dropped. Reading c moves it to the front within the
        // cap of three.
        history.edit().putString("list", "\n\n" + b.getPath() + "\n" + a.getPath() + "\n" + c.getPath()).commit();
        read(c);
        waitFor(() -> history.getString("list", "").equals(c.getPath() + "\n" + b.getPath() + "\n" + a.getPath()));
        read(b);
        waitFor(() -> history.getString("list", "").equals(b.getPath() + "\n" + c.getPath() + "\n" + a.getPath()));
        // With a cap of one, only the newest path is kept.
        prefs().edit().putInt("history-size", 1).commit();
        read(b);
        waitFor(() -> history.getString("list", "").equals(b.getPath()));
        // A cap of zero records nothing, so the list stays as it was; this is checked after a
        // fixed sleep.
        prefs().edit().putInt("history-size", 0).commit();
        read(a);
        Thread.sleep(200);
        assertEquals(b.getPath(), history.getString("list", ""));
    }

    @Test
    public void keepsThePlaceOnRotation() throws Exception {
        ReaderActivity reader = read(write("long.txt", lines(2000)));
        // The fraction of the book at the screen's middle must survive a rotation within 0.0005.
        // The search dialog stays open across it and is resized to 90% of the new width.
        reader.state.settings.scrollView.scrollTo(0, 4000);
        float before = middle(reader);
        shadowOf(reader).clickMenuItem(4);
        rotate(reader);
        assertEquals(before, middle(reader), 0.0005);
        int width = reader.getResources().getDisplayMetrics().widthPixels;
        View search = (View) reader.searchDialog.findViewById(R.id.ai).getParent();
        assertEquals((int) (width * 0.9), search.getLayoutParams().width);
    }

    @Test
    public void showsWhyABookCannotOpen() throws Exception {
        // A missing file shows an error text naming the file in place of pages.
        ReaderActivity reader = read(new File(folder.getRoot(), "missing.txt"));
        TextView error = (TextView) reader.state.settings.pager.getChildAt(0);
        assertTrue(error.getText().toString().contains("Cannot open the book"));
        assertTrue(error.getText().toString().contains("missing.txt"));
    }

    /**
     * Opens search through menu item 4, fills in the query and both check boxes, then confirms.
     * The caller waits for the outcome.
     */
    private static void search(ReaderActivity reader, String query, boolean matchCase, boolean fromStart) {
        shadowOf(reader).clickMenuItem(4);
        ((EditText) reader.searchDialog.findViewById(R.id.ai)).setText(query);
        ((CheckBox) reader.searchDialog.findViewById(R.id.ak)).setChecked(matchCase);
        ((CheckBox) reader.searchDialog.findViewById(R.id.aj)).setChecked(fromStart);
        reader.searchDialog.findViewById(R.id.ah).performClick();
    }

    /**
     * Returns how far down the pager the middle of the screen is, as a fraction. For example,
     * scroll 4000, height 480 and a pager 20000 tall give (4000 + 240) / 20000 = 0.212.
     */
    private static float middle(ReaderActivity reader) {
        int height = reader.state.settings.scrollView.getHeight();
        return (reader.state.settings.scrollView.getScrollY() + height / 2f)
                / reader.state.settings.pager.getHeight();
    }

    private static void tap(ReaderActivity reader, int x, int y) {
        // Only an ACTION_UP is sent, and the reader treats it as a tap.
        reader.state.settings.pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The given time is used as both the down time and the event time, so the gap between presses
     * is set without waiting.
     */
    private static void pressBack(ReaderActivity reader, long time) {
        reader.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        idle();
    }

    private static ListView list(Dialog dialog) {
        // Takes the first child of the dialog's content frame, where the list of these dialogs
        // sits.
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0);
    }

    /**
     * Reads the saved offset for the file path, or 0 when none is stored.
     */
    private static long lastPosition(File book) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lastpos", 0)
                .getLong(book.getPath(), 0);
    }

    /**
     * Every line starts "Line i ", so the first characters at any offset identify the place in the
     * book, and lines grow longer as i gains digits.
     */
    private static String lines(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("Line ").append(i).append(" of the long book, with a few words.\n");
        }
        return sb.toString();
    }

    /**
     * Copies a, then appends b; used to put a byte-order mark before encoded text.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static boolean highlighted(ReaderActivity reader, String word) {
        // Passing -1 disables the style check, so any ForegroundColorSpan over the word counts.
        return spanned(reader, word, ForegroundColorSpan.class, -1);
    }

    private static boolean hasStyle(ReaderActivity reader, String word, int style) {
        return spanned(reader, word, StyleSpan.class, style);
    }

    /**
     * Looks only at the first occurrence of the word on each TextPageView page, and returns true
     * on the first matching span of the given type that overlaps it. The StyleSpan cast is reached
     * only when style is not -1.
     */
    private static boolean spanned(ReaderActivity reader, String word, Class<?> type, int style) {
        for (Object page : reader.state.settings.pages) {
            if (page instanceof TextPageView) {
                Spanned text = (Spanned) ((TextPageView) page).content.getText();
                int at = text.toString().indexOf(word);
                if (at == -1) {
                    continue;
                }
                for (Object span : text.getSpans(at, at + word.length(), type)) {
                    if (style == -1 || ((StyleSpan) span).getStyle() == style) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
