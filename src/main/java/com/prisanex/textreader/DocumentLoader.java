/*
 * Loads a document on a background thread and turns it into page views one chunk at a time. open
 * works out the container, format, byte order mark and encoding, opens a reader over a file, zip
 * entry or content URI, picks one of four parsers and sets state 3. run waits on this object's
 * monitor and acts on state after each notify: it stays idle, sends event 1, shuts down, or parses
 * the next chunk, highlights search matches and appends the chunk to settings.pages. Results reach
 * the UI as codes in arg1 of messages sent to the handler.
 */
package com.prisanex.textreader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.universalchardet.UniversalDetector;

class DocumentLoader extends Thread {
	public String error = null;
	private final ReaderSettings settings;
	private final Handler handler;
	private File file;
	private ZipFile zipFile;
	private InputStream input;
	private InputStreamReader streamReader;
	private LineReader lineReader;
	private DocumentParser parser;
	/**
	 * Set by open so that the first chunk parsed afterwards adds the navigation row.
	 */
	private boolean needsButtons;
	/**
	 * Read by run after each wakeup: 0 idle, 1 send event 1, 2 shut down, and any other value
	 * parses a chunk.
	 */
	private int state;

	public DocumentLoader( final ReaderSettings settings, final Handler handler ) {
		this.settings = settings;
		this.handler = handler;
		file = null;
		zipFile = null;
		input = null;
		streamReader = null;
		lineReader = null;
		parser = null;
		needsButtons = false;
		state = 0;
	}

	/**
	 * Wakes run without changing state; while state is 3, this parses one more chunk.
	 */
	public synchronized void wakeUp() {
		notify();
	}

	public synchronized void setState( final int state ) {
		this.state = state;
		notify();
	}

	/**
	 * Returns false when the stream opened, true on error. With detect, format and encoding are
	 * detected first and the file length is stored in totalSize.
	 */
	public synchronized boolean open( final String filePath, final boolean detect ) {
		boolean found = true;
		file = new File( filePath );
		if( detect ) {
			settings.bomLength = detectFormat( filePath );
			settings.totalSize = file.length();
		}
		// error receives openStream's error text; null means the stream is open.
		error = openStream( settings.encoding, filePath );
		if( error == null ) {
			// format picks the parser: 0 text, 1 HTML, 2 FB2, 3 RTF.
			switch( settings.format ) {
				case 0: {
					parser = new TextParser( lineReader, settings, false );
					break;
				}
				case 1: {
					parser = new HtmlParser( lineReader, settings, false );
					break;
				}
				case 2: {
					parser = new Fb2Parser( lineReader, settings, false );
					break;
				}
				case 3: {
					parser = new RtfParser( lineReader, settings, false );
					break;
				}
			}
			try {
				input.skip( settings.bomLength );
			}
			catch( Exception exception ) {
			}
			if( settings.position > 0 && parser != null ) {
				// A saved position is converted with the new parser's mapOffset before the first
				// chunk is parsed.
				settings.position = parser.mapOffset( settings.position );
			}
			// The waiting run loop can act only after this synchronized method returns and
			// releases the monitor.
			state = 3;
			needsButtons = true;
			notify();
			found = false;
		}
		return found;
	}

	public void reset() {
		state = 0;
		closeStreams();
		file = null;
		parser = null;
	}

	/**
	 * Holds the monitor for its whole life except inside wait, so open, setState and wakeUp take
	 * effect between chunks. Event 0 tells the handler the thread is ready.
	 */
	@Override
	public synchronized void run() {
		Looper.prepare();
		setPriority( Thread.MIN_PRIORITY );
		notifyHandler( 0 );
		state = 0;
		while( true ) {
			try {
				wait();
			}
			catch( InterruptedException ex ) {
			}
			switch( state ) {
				case 0: {
					continue;
				}
				case 1: {
					notifyHandler( 1 );
					state = 0;
					continue;
				}
				// State 2 ends the thread for good, because a Java thread cannot be started twice.
				case 2: {
					notifyHandler( 2 );
					closeStreams();
					return;
				}
				default: {
					// State is not reset here, so each later wakeUp parses one more chunk.
					if( parser != null ) {
						SpannableStringBuilder text = null;
						try {
							text = parser.parse();
						}
						catch( Exception exc ) {
							// The message is kept in error. A null text with a null error marks
							// the normal end, and only then is the position saved.
							parser.error = exc.getMessage();
						}
						catch( Throwable tws ) {
							parser.error = "out of memory";
						}
						// A null chunk ends the document: when a reader is open, the handler gets
						// event 11 and the loader resets to idle with its streams closed.
						if( text == null ) {
							if( lineReader != null ) {
								try {
									if( parser.error == null ) {
										settings.totalSize = lineReader.getPosition();
									}
								}
								catch( Exception ex2 ) {
								}
								notifyHandler( 11 );
								reset();
							}
						} else {
							if( needsButtons ) {
								needsButtons = false;
								addNavigationButtons();
							}
							if( settings.highlightMatches ) {
								String query = text.toString();
								String searchText = settings.searchText;
								if( !settings.matchCase ) {
									query = query.toLowerCase( Locale.getDefault() );
									searchText = searchText.toLowerCase( Locale.getDefault() );
								}
								// Search is case-insensitive unless matchCase is set. k++ lets
								// matches overlap.
								int k = 0;
								while( ( k = query.indexOf( searchText, k ) ) != -1 ) {
									try {
										// Lowercasing can change a string's length, so an offset
										// from the lowered copy may fall outside text; such a
										// match is skipped.
										text.setSpan( new ForegroundColorSpan( settings.linkColor ), k, k + searchText.length(), 0 );
									}
									catch( IndexOutOfBoundsException ignored ) {
									}
									k++;
								}
							}
							try {
								// Blank chunks give no page but still send event 3; running out of
								// memory while building the page sends event 4 instead.
								if( !DialogUtils.isBlank( text.toString() ) ) {
									settings.pages.add( createPage( text ) );
								}
								notifyHandler( 3 );
							}
							catch( OutOfMemoryError ex3 ) {
								notifyHandler( 4 );
							}
						}
					}
					continue;
				}
			}
		}
	}

	/**
	 * Builds one page from a chunk, using the custom font, or sans-serif when the path is empty or
	 * the font fails to load. The font size is in pixels and line spacing is a multiplier of
	 * lineSpacing + 1. Padding is lineSpacing times fontSize, floored at 0: size 30 with spacing
	 * 0.2 gives multiplier 1.2 and 6 px of padding, while spacing -0.1 gives 0.
	 */
	private TextPageView createPage( final Spanned text ) {
		Typeface tfont = null;
		if( settings.customFontPath.length() > 0 ) {
			try {
				tfont = Typeface.createFromFile( settings.customFontPath );
			}
			catch( Exception ignored ) {
			}
		}
		final Context context = settings.activity.getApplicationContext();
		final TextView textView = new TextView( context );
		textView.setPadding( 0, 0, 0, 0 );
		if( tfont != null ) {
			textView.setTypeface( tfont );
		} else {
			textView.setTypeface( Typeface.SANS_SERIF );
		}
		textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, settings.fontSize );
		textView.setLineSpacing( 0, settings.lineSpacing + 1 );
		textView.setBackgroundColor( Color.TRANSPARENT );
		textView.setTextColor( settings.textColor );
		textView.setFocusable( false );
		textView.setText( text );
		textView.setIncludeFontPadding( false );
		int n_padding = (int)( settings.lineSpacing * settings.fontSize );
		if( n_padding < 0 ) {
			n_padding = 0;
		}
		return new TextPageView( context, textView, n_padding );
	}

	/**
	 * Feeds det the header, then further 4096-byte reads, up to 16 blocks in total. It stops early
	 * when det.isDone() returns true. Returns the name CharsetCallback stored, or null.
	 */
	private String sniffCharset( final byte[] header, final int hdsize ) {
		String charset = null;
		try {
			final String[] result = { null };
			final byte[] buffer = new byte[4096];
			// One block is read ahead of the loop. A read returning 0 or -1 stops feeding, and any
			// Throwable makes the result null.
			int n_bytes = input.read( buffer );
			final UniversalDetector det = new UniversalDetector( new CharsetCallback( this, result ) );
			int attempts = 16;
			if( header != null ) {
				det.handleData( header, 0, hdsize );
				--attempts;
			}
			while( attempts > 0 && n_bytes > 0 && !det.isDone() ) {
				det.handleData( buffer, 0, n_bytes );
				n_bytes = input.read( buffer );
				--attempts;
			}
			det.dataEnd();
			charset = result[0];
		}
		catch( Throwable ignored ) {
		}
		return charset;
	}

	/**
	 * For a zip, the largest entry's name decides the format, and zipped makes openStream read
	 * that entry. Returns the length of the byte order mark, which open skips.
	 */
	private int detectFormat( final String filePath ) {
		// Extension rules: names ending in html or htm (so .xhtml too) give 1, .fb2 gives 2, .rtf
		// gives 3, and anything else gives 0; the header can override this below.
		String name = filePath.toLowerCase( Locale.ENGLISH );
		if( name.endsWith( ".zip" ) && findZipEntry() ) {
			name = settings.zipEntryName.toLowerCase( Locale.ENGLISH );
			settings.zipped = true;
		}
		if( !name.endsWith( "html" ) && !name.endsWith( "htm" ) ) {
			if( name.endsWith( ".fb2" ) ) {
				settings.format = 2;
			} else if( name.endsWith( ".rtf" ) ) {
				settings.format = 3;
			} else {
				settings.format = 0;
			}
		} else {
			settings.format = 1;
		}
		// charset first holds openStream's error text, so the header is read only when this probe
		// open succeeded; the bytes come straight from input.
		String charset = openStream( "iso-8859-1", filePath );
		if( charset == null && input != null ) {
			try {
				final byte[] header = new byte[4096];
				int hdsize = input.read( header );
				// headerText serves only the attribute and marker searches below. UTF-32LE (FF FE
				// 00 00) is tested before UTF-16LE because it begins with the UTF-16LE mark.
				final String headerText = new String( header );
				// byte order marks; the BOM length is stored for skipping
				if( hdsize > 3 && header[0] == 0 && header[1] == 0 && ( header[2] & 0xFF ) == 0xFE && ( header[3] & 0xFF ) == 0xFF ) {
					charset = "UTF-32BE";
					settings.bomLength = 4;
				} else if( hdsize > 3 && ( header[0] & 0xFF ) == 0xFF && ( header[1] & 0xFF ) == 0xFE && header[2] == 0 && header[3] == 0 ) {
					charset = "UTF-32LE";
					settings.bomLength = 4;
				} else if( hdsize > 2 && ( header[0] & 0xFF ) == 0xEF && ( header[1] & 0xFF ) == 0xBB && ( header[2] & 0xFF ) == 0xBF ) {
					charset = "UTF-8";
					settings.bomLength = 3;
				} else if( hdsize > 1 && ( header[0] & 0xFF ) == 0xFE && ( header[1] & 0xFF ) == 0xFF ) {
					charset = "UTF-16BE";
					settings.bomLength = 2;
				} else if( hdsize > 1 && ( header[0] & 0xFF ) == 0xFF && ( header[1] & 0xFF ) == 0xFE ) {
					charset = "UTF-16LE";
					settings.bomLength = 2;
				} else {
					// With no byte order mark, an encoding attribute, or else a charset attribute,
					// names the encoding, and bomLength keeps its earlier value.
					charset = DialogUtils.extractAttribute( headerText, "encoding" );
					if( charset == null ) {
						charset = DialogUtils.extractAttribute( headerText, "charset" );
					}
				}
				final String lowerHeader = headerText.toLowerCase( Locale.ENGLISH );
				if( lowerHeader.contains( "<html" ) || lowerHeader.contains( "<!doctype html" ) ) {
					settings.format = 1;
				} else if( lowerHeader.startsWith( "<?xml" ) && lowerHeader.contains( "<fictionbook" ) ) {
					settings.format = 2;
				}
				// An RTF header with \ansicpg sets format 3 and takes the next four characters as
				// a code page: \ansicpg1251 gives windows-1251. \ansicpg874\ gives windows-874\,
				// which fails, so its last character is dropped. A header too short for the
				// substring throws, and the exception is caught below.
				if( lowerHeader.startsWith( "{\\rtf" ) ) {
					final int idx1 = lowerHeader.indexOf( "\\ansicpg" );
					if( idx1 != -1 ) {
						settings.format = 3;
						final String charset1 = "windows-" + lowerHeader.substring( idx1 + 8, idx1 + 12 );
						if( DialogUtils.isSupportedCharset( charset1 ) ) {
							charset = charset1;
						} else {
							final String charset2 = charset1.substring( 0, charset1.length() - 1 );
							if( DialogUtils.isSupportedCharset( charset2 ) ) {
								charset = charset2;
							}
						}
					}
				}
				// The statistical detector runs only when no mark, attribute or code page gave a
				// name.
				if( charset == null ) {
					charset = sniffCharset( header, hdsize );
				}
			}
			catch( Exception ex ) {}
			if( charset != null ) {
				// A case-insensitive match in DialogUtils.charsets replaces the name with that
				// list's spelling; otherwise the name is kept as is.
				for( final String customCharset : DialogUtils.charsets ) {
					if( customCharset.compareToIgnoreCase( charset ) == 0 ) {
						charset = customCharset;
						break;
					}
				}
				settings.encoding = charset;
			}
			// Closing the probe streams lets open reopen the file with the chosen encoding.
			closeStreams();
		}
		return settings.bomLength;
	}

	private String openStream( final String charset, final String filePath ) {
		String errorString = null;
		final boolean isFile = !filePath.startsWith( "content://" );
		if( settings.zipped && isFile ) {
			try {
				zipFile = new ZipFile( file );
				final ZipEntry zipEntry = zipFile.getEntry( settings.zipEntryName );
				input = zipFile.getInputStream( zipEntry );
				settings.totalSize = zipEntry.getSize();
			}
			catch( Exception zioe ) {
				// Clearing zipped sends the path to the plain file branch below.
				closeStreams();
				zipFile = null;
				settings.zipped = false;
			}
		}
		try {
			if( !isFile ) {
				final ContentResolver cr = settings.activity.getContentResolver();
				input = cr.openInputStream( Uri.parse( filePath ) );
				Cursor cursor = null;
				try {
					cursor = cr.query( Uri.parse( filePath ), null, null, null, null );
				}
				catch( Throwable t ) {
				}
				if( cursor != null ) {
					try {
						if( cursor.moveToFirst() ) {
							settings.totalSize = cursor.getLong( cursor.getColumnIndex( "_size" ) );
						}
					}
					catch( Throwable tws ) {
					}
					cursor.close();
				}
			} else if( !settings.zipped ) {
				input = new FileInputStream( file );
			}
			// openInputStream may return null, and that case is reported as an error rather than
			// wrapped.
			if( input == null ) {
				errorString = "incorrect input stream";
			} else {
				streamReader = new InputStreamReader( input, charset );
				lineReader = new LineReader( streamReader );
			}
		}
		catch( Exception ex ) {
			errorString = ex.getMessage();
		}
		return errorString;
	}

	/**
	 * References are cleared even when a close throws, so later null checks find no stream.
	 */
	private void closeStreams() {
		try {
			if( lineReader != null ) {
				lineReader.close();
			}
			if( streamReader != null ) {
				streamReader.close();
			}
			if( input != null ) {
				input.close();
			}
			if( zipFile != null ) {
				zipFile.close();
			}
		}
		catch( Exception ex ) {}
		lineReader = null;
		streamReader = null;
		input = null;
		zipFile = null;
	}

	// Picks the largest entry of the zip archive
	private boolean findZipEntry() {
		boolean found = false;
		try {
			// Entries reporting size 0 or unknown (-1) never win, and ties keep the first: sizes
			// 10, 500, 500 select the second entry. An archive with no such entry, or one that
			// cannot be read, returns false.
			long max_size = 0;
			zipFile = new ZipFile( file );
			final Enumeration zipEntries = zipFile.entries();
			while( zipEntries.hasMoreElements() ) {
				final ZipEntry entry = (ZipEntry)zipEntries.nextElement();
				long csize = entry.getSize();
				if( csize > max_size ) {
					max_size = csize;
					settings.zipEntryName = entry.getName();
					found = true;
				}
			}
			zipFile.close();
		}
		catch( Exception ignored ) {
		}
		// The archive stays open only for the scan; openStream opens it again.
		zipFile = null;
		return found;
	}

	/**
	 * Posts event as arg1; the codes used here are 0, 1, 2, 3, 4 and 11, plus 5 to 7 from the
	 * button listeners.
	 */
	final void notifyHandler( final int event ) {
		final Message msg = new Message();
		msg.arg1 = event;
		handler.sendMessage( msg );
	}

	/**
	 * Runs only when position is nonzero. The third button joins only with a nonempty searchText,
	 * and the weights of 1/3 or 1/2 share the row evenly.
	 */
	private void addNavigationButtons() {
		if( settings.position != 0 ) {
			settings.buttonsShown = true;
			final LinearLayout lrow = new LinearLayout( settings.activity );
			lrow.setOrientation( LinearLayout.HORIZONTAL );
			final int yspace = settings.pager.getPaddingTop();
			lrow.setPadding( 0, yspace, 0, yspace );
			// The row goes into pages ahead of the first text page.
			settings.pages.add( lrow );
			final float weight = settings.searchText.length() > 0 ? 0.33333334f : 0.5f;
			final TableLayout.LayoutParams param = new TableLayout.LayoutParams( TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT, weight );
			final Button shortcut1 = new Button( settings.activity );
			shortcut1.setText( R.string.dc );
			shortcut1.setLayoutParams( param );
			lrow.addView( shortcut1 );
			final Button shortcut2 = new Button( settings.activity );
			shortcut2.setText( R.string.dd );
			shortcut2.setLayoutParams( param );
			lrow.addView( shortcut2 );
			// The third button gets a listener even when it is not added to the row.
			final Button shortcut3 = new Button( settings.activity );
			shortcut3.setText( R.string.cd );
			shortcut3.setLayoutParams( param );
			if( settings.searchText.length() > 0 ) {
				lrow.addView( shortcut3 );
			}
			shortcut1.setOnClickListener( new FirstButtonListener( this ) );
			shortcut2.setOnClickListener( new SecondButtonListener( this ) );
			shortcut3.setOnClickListener( new ThirdButtonListener( this ) );
		}
	}
}
