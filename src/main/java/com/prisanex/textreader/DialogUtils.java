/*
 * Static helpers with no state of their own besides the two parallel encoding arrays, which must
 * keep the same length and order. They cover the book encodings and their titles, small string
 * tests, and reading a charset value out of a file header. They also build the span that marks
 * breaks with source positions, decode entities and count the history list. The rest are activity
 * and dialog actions: opening a book's folder, the menus, and saving the position before leaving
 * the reader.
 */
package com.prisanex.textreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Helpers shared by the browser, the reader, its parsers and the settings.
 */
class DialogUtils {
	/**
	 * The encodings offered for books, in a spelling Java's charsets accept, each with the title
	 * at the same index of encodingTitles.
	 */
	static final String[] charsets = {
		"utf-8", "utf-16le", "utf-16be", "utf-32le", "utf-32be",
		"windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254",
		"windows-1255", "windows-1256", "windows-1257", "windows-1258", "windows-874",
		"iso-8859-1", "iso-8859-2", "iso-8859-4", "iso-8859-5", "iso-8859-7",
		"iso-8859-9", "iso-8859-15", "koi8-r", "koi8-u", "ibm866",
		"shift_jis", "euc-jp", "iso-2022-jp", "gb2312", "gbk",
		"gb18030", "big5", "euc-kr"
	};
	/**
	 * Must stay parallel to charsets: adding or removing an entry in one array only shifts every
	 * title after it onto the wrong encoding.
	 */
	static final String[] encodingTitles = {
		"Unicode", "Unicode, little-endian", "Unicode, big-endian", "Unicode 32, little-endian", "Unicode 32, big-endian",
		"Central European (Windows)", "Cyrillic (Windows)", "Western (Windows)", "Greek (Windows)", "Turkish (Windows)",
		"Hebrew (Windows)", "Arabic (Windows)", "Baltic (Windows)", "Vietnamese (Windows)", "Thai (Windows)",
		"Western (ISO)", "Central European (ISO)", "Baltic (ISO)", "Cyrillic (ISO)", "Greek (ISO)",
		"Turkish (ISO)", "Western with euro (ISO)", "Russian (KOI8-R)", "Ukrainian (KOI8-U)", "Cyrillic (DOS)",
		"Japanese (Shift_JIS)", "Japanese (EUC)", "Japanese (JIS)", "Chinese Simplified (GB2312)", "Chinese Simplified (GBK)",
		"Chinese Simplified (GB18030)", "Chinese Traditional (Big5)", "Korean (EUC)"
	};

	/**
	 * Whether this Java can decode the charset; an illegal name is false.
	 */
	static boolean isSupportedCharset(String name) {
		try {
			// Charset.isSupported throws IllegalCharsetNameException for a malformed name and
			// IllegalArgumentException for null, and both end up as false here.
			return Charset.isSupported(name);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Exact, case-sensitive comparison; an empty array gives false.
	 */
	static boolean contains(String[] array, String s) {
		for (String item : array) {
			if (item.equals(s))
				return true;
		}
		return false;
	}

	static boolean isBlank(String s) {
		// trim drops leading and trailing characters up to U+0020, so a string of spaces, tabs or
		// newlines counts as blank.
		return s.trim().length() == 0;
	}

	/**
	 * The value of name= in a header, quoted or not: encoding="windows-1251" in an XML prolog,
	 * charset=koi8-r in an HTML meta tag. Null when absent.
	 */
	static String extractAttribute(String header, String name) {
		// Tries every case-insensitive occurrence of name in turn, so an occurrence not followed
		// by '=' is skipped and the scan continues further on.
		for (int i = 0; i + name.length() <= header.length(); i++) {
			if (!header.regionMatches(true, i, name, 0, name.length()))
				continue;
			int j = i + name.length();
			while (j < header.length() && header.charAt(j) == ' ')
				j++;
			// Only spaces may sit between the name and '='; anything else rejects this occurrence.
			if (j >= header.length() || header.charAt(j) != '=')
				continue;
			j++;
			// Skips spaces and opening quotes; the value then runs to the first space, quote, '>',
			// ';', '?', '/', tab or line break. Example: encoding="windows-1251"?> skips the quote
			// and stops at the closing one, giving windows-1251.
			while (j < header.length() && (header.charAt(j) == ' ' || header.charAt(j) == '"' || header.charAt(j) == '\''))
				j++;
			int k = j;
			while (k < header.length() && " \"'>;?/\t\r\n".indexOf(header.charAt(k)) == -1)
				k++;
			// An empty value, as in charset=; gives no match here, and the search moves on to
			// later occurrences.
			if (k > j)
				return header.substring(j, k);
		}
		return null;
	}

	/**
	 * Ends the line and adds count blank lines at half height, then tags the last character with
	 * the source position so that a reading position inside the chunk can be found again.
	 */
	static void appendBreaks(SpannableStringBuilder text, int count, long position, boolean wrapLines) {
		// Closes the current text line first, so the blank lines start on a line of their own.
		if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
			text.append('\n');
		final int start = text.length();
		// At most four blank lines are added whatever count is; zero or a negative count adds
		// none.
		for (int i = 0; i < count && i < 4; i++)
			text.append('\n');
		// Only the newly added newlines are shrunk; the newline that ended the text line keeps
		// full size.
		if (text.length() > start)
			text.setSpan(new RelativeSizeSpan(0.5f), start, text.length(), 0);
		// The span covers only the last character; an empty builder records no position.
		if (text.length() > 0)
			text.setSpan(new PositionSpan(position), text.length() - 1, text.length(), 0);
	}

	static boolean isEntityNameChar(char c) {
		// ASCII letters and digits only, so '#', '_' or a non-ASCII letter ends a name.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	/**
	 * The text of a named entity such as amp, nbsp or laquo; an unknown name comes back as written.
	 */
	static String decodeEntity(String name) {
		// Html.fromHtml parses a tiny document holding just the entity; for amp the result is "&".
		return Html.fromHtml("&" + name + ";").toString();
	}

	/**
	 * The summary of the ';'-separated inactive encodings.
	 */
	static String encodingName(String list) {
		// Example: "koi8-r;ibm866" becomes "koi8-r, ibm866".
		return list.replace(";", ", ");
	}

	/**
	 * Counts the books of the history text, one path a line, and adds a FileEntry for each to
	 * result when it is given. The flag is false at every caller.
	 */
	static int parseList(String list, List result, boolean flag) {
		int count = 0;
		// Empty lines, from a trailing or doubled newline, are not counted; an empty list splits
		// to one empty string and gives 0.
		for (String path : list.split("\n")) {
			if (path.length() == 0)
				continue;
			count++;
			if (result != null) {
				File file = new File(path);
				FileEntry entry = new FileEntry(file.getName(), path);
				// File.length gives 0 for a missing file, so a book deleted since it was read
				// still lists, with size 0.
				entry.setSize(file.length());
				result.add(entry);
			}
		}
		return count;
	}

	/**
	 * Opens the browser on the book's folder with the book selected; the reader is already open.
	 */
	static void openBook(Activity activity, String path) {
		File file = new File(path);
		Intent intent = new Intent(activity, FileBrowserActivity.class);
		// A bare file name has no parent, so the root folder is opened instead.
		intent.putExtra("path", file.getParent() == null ? "/" : file.getParent());
		intent.putExtra("file", file.getName());
		activity.startActivity(intent);
	}

	static void showOptions(Activity activity) {
		activity.openOptionsMenu();
	}

	static void saveAndExit(ReaderActivity activity, String path) {
		// The position is saved before finish, while activity.state is still in hand.
		activity.savePosition(path, activity.state.settings.position);
		activity.finish();
	}

	/**
	 * Closes the dialog only when its activity is finishing, never the one the user works in.
	 */
	static void dismiss(Dialog dialog, Activity activity) {
		if (activity.isFinishing())
			dialog.dismiss();
	}

	/**
	 * Opens the dialog's own options menu, which a device without a menu key can reach no other
	 * way.
	 */
	static void openMenu(Dialog dialog, Activity activity) {
		dialog.openOptionsMenu();
	}
}
