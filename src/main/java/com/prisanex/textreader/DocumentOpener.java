package com.prisanex.textreader;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class DocumentOpener {
	private File file = null;
	private ZipFile zipFile = null;
	private InputStream inputStream = null;
	private InputStreamReader reader = null;
	private LineReader lineReader = null;
	public DocumentParser document;

	public DocumentOpener() {
	}
    	
	/**
	 * Fields are cleared even when a close throws, so a later open starts from scratch.
	 */
	public void close() {
		try {
			if (lineReader != null) lineReader.close();
			if (reader != null) reader.close();
			if (inputStream != null) inputStream.close();
			if (zipFile != null) zipFile.close();
		} catch (Exception err) {		
		}
		lineReader = null;
		reader = null;
		inputStream = null;
		zipFile = null;
		file = null;
	}
    	
	// Returns true when the document could not be opened
	public boolean open(String path, ReaderSettings settings, long position) {
		document = null;
		file = new File(path);
		boolean local = !path.startsWith("content://");
		// With zipped set, the file is a zip archive and zipEntryName names the entry. On failure,
		// zipped is cleared and the plain file is read instead.
		if (settings.zipped && local) {
			try {
				zipFile = new ZipFile(file);
				ZipEntry entry = zipFile.getEntry(settings.zipEntryName);
				inputStream = zipFile.getInputStream(entry);
			} catch (Exception err) {
				try {if (zipFile != null) zipFile.close();} catch (Exception closeErr) {}
				zipFile = null;
				settings.zipped = false;
			}
		}
		try {
			if (!local) {
				ContentResolver contentResolver = settings.activity.getContentResolver();
				inputStream = contentResolver.openInputStream(Uri.parse(path));
			} else {
				if (!settings.zipped)
					inputStream = new FileInputStream(file);
			}
			// openInputStream can return null.
			if (inputStream == null) return true;
			reader = new InputStreamReader(inputStream, settings.encoding);
			lineReader = new LineReader(reader);
		} catch (Exception err) {
			return true;
		}
		// format picks the parser: 0 text, 1 HTML, 2 FB2, 3 RTF. Other values leave document
		// null.
		switch (settings.format) {
		case 0:
			document = new TextParser(lineReader, settings, true);
			break;
		case 1:
			document = new HtmlParser(lineReader, settings, true);
			break;
		case 2:
			document = new Fb2Parser(lineReader, settings, true);
			break;
		case 3:
			document = new RtfParser(lineReader, settings, true);
		}
		try {inputStream.skip(settings.bomLength);} catch (Exception err) {}
		if (position > 0)
			document.mapOffset(position);
		return false;
	}
}
