/*
 * Gathers the reader's display and behaviour settings from the "profile" shared preferences, along
 * with per-document state such as size, position and search options. Defaults for font size and
 * page margin scale with screen density. A theme number selects either fixed colors or user-chosen
 * colors, and an optional font file replaces the monospace typeface.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

class ReaderSettings {
	public final List pages = new ArrayList();
	public int pagesShown = 0;
	public ReaderActivity activity;
	public String encoding;
	public String customFontPath;
	public int fontSize;
	public int pageFields;
	public float monoScale;
	public float lineSpacing;
	public int charsBackwards;
	public int historySize;
	public boolean tapZones;
	public boolean backKeyMenu;
	public boolean keepScreenOn;
	public boolean dontSavePos;
	public int bgColor;
	public int textColor;
	public int linkColor;
	public int format;
	public boolean zipped;
	public boolean buttonsShown;
	public long totalSize;
	public long position;
	public int bomLength;
	public String zipEntryName;
	public String searchText;
	public boolean matchCase;
	public boolean highlightMatches;
	public ScrollView scrollView;
	public ScrollAnchorLayout pager;
	public Typeface monoTypeface;

	public ReaderSettings(ReaderActivity readerActivity) {
		// With a null activity, every field except pages keeps its Java default of null, zero or
		// false.
		if (readerActivity == null)
			return;
		activity = readerActivity;
		SharedPreferences prefs = readerActivity.getSharedPreferences("profile", Context.MODE_PRIVATE);
		encoding = prefs.getString("encoding", "utf-8");
		DisplayMetrics dm = new DisplayMetrics();
		readerActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The default font size is density × 23 × 2/3, truncated: density 1.5 gives 23, and
		// density 2 gives 30.
		int fs = (int)(dm.density * 23.f * 160.f / 240.f);
		customFontPath = prefs.getString("custom-font-path", "");
		String monoFontPath = prefs.getString("mono-font-path", "");
		fontSize = prefs.getInt("font-size", fs);
		// The default pageFields is a third of the font size rounded up, so 23 gives 8.
		pageFields = prefs.getInt("page-fields", (fs + 2) / 3);
		monoScale = prefs.getInt("mono-scale", 80) / 100.0f;			// stored as percent
		lineSpacing = prefs.getInt("line-spacing", 20) / 100.0f;		// stored as percent
		charsBackwards = prefs.getInt("chars-backwards", 2000);
		// The default value 3 matches no fixed case below, so it selects the stored custom colors.
		int theme = prefs.getInt("theme", 3);
		historySize = prefs.getInt("history-size", 50);
		tapZones = prefs.getBoolean("tap-zones", false);
		backKeyMenu = prefs.getBoolean("back-key-menu", true);
		keepScreenOn = prefs.getBoolean("keep-screen-on", true);
		dontSavePos = prefs.getBoolean("dont-save-pos", false);
		switch (theme) {
		case 1:							// black on light background
			bgColor = 0xFFFFFFEE;
			textColor = 0xFF000000;
			linkColor = 0xFFFF0000;
			break;
		case 2:							// green on black
			bgColor = 0xFF000000;
			textColor = 0xFF00DD22;
			linkColor = 0xFFFF2200;
			break;
		default:						// custom text/background/link colors
			// OR-ing with 0xFF000000 forces full opacity whatever alpha was stored, which also
			// makes the alpha-less defaults opaque.
			bgColor = prefs.getInt("color_bk", 0x00FFFFEE) | 0xFF000000;
			textColor = prefs.getInt("color_text", 0x00000000) | 0xFF000000;
			linkColor = prefs.getInt("color_link", 0x00FF0000) | 0xFF000000;
			break;	
		}
		
		// Per-document state starts at zero, false or empty.
		format = 0;
		zipped = false;
		buttonsShown = false;
		totalSize = 0;
		position = 0;
		bomLength = 0;
		searchText = "";
		matchCase = false;
		highlightMatches = false;
		monoTypeface = Typeface.MONOSPACE;
		// An empty path, or a file that Typeface fails to load, leaves the built-in monospace
		// face.
		if (monoFontPath.length() > 0) {
			try {
				monoTypeface = Typeface.createFromFile(monoFontPath);
			} catch (Exception e) {
				// use default monospace font
			}
		}
	}
}
