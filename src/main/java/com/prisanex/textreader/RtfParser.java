/*
 * Turns RTF read from source into a styled SpannableStringBuilder, one chunk per parse call. parse
 * walks each read from source.readLine('\0') and drops brace characters. A backslash starts a
 * control word, which gathers in wordBuffer until a delimiter, and then handleControlWord acts on
 * it. Destinations listed in skipDestinations make the whole enclosing group be skipped by
 * counting braces. Visible characters pass through appendChar, which first emits the paragraph
 * breaks, position tags and indent that the control words deferred. All parser state is held in
 * fields, so a group or word split between calls carries over.
 */
package com.prisanex.textreader;

import android.text.SpannableStringBuilder;

import java.io.IOException;

class RtfParser extends DocumentParser {

	RtfParser( LineReader fileReader,
	           ReaderSettings renderSettings,
	           boolean wrapLines )
	{
		super( fileReader, renderSettings, wrapLines );
		// charTable maps each byte value 0..255 to a character in renderSettings.encoding. If
		// decoding throws, the 256 default chars stay. A multibyte encoding can yield fewer
		// entries, which is why lookups check charTable.length.
		charTable = new char[256];
		byte[] bch = new byte[256];
		for ( int i = 0 ; i < 256 ; ++i ) {
			bch[i] = ( byte ) i;
		}
		try {
			charTable = new String(bch, renderSettings.encoding).toCharArray();
		} catch (Exception ignored ) {}
	}

	private SpannableStringBuilder text;
	private char[] charTable;

	private final String[] skipDestinations = {
		"*",
		"fonttbl",
		"filetbl",
		"colortbl",
		"stylesheet",
		"listtables",
		"revtbl",
		"info",
		"pict"
	};
	private boolean inControlWord = false;
	private boolean skipNextChar = false;
	private final StringBuilder wordBuffer = new StringBuilder();
	private boolean inSkippedGroup = false;
	private int groupDepth = 0;
	private boolean atParagraphStart = true;
	private boolean pendingIndent = true;
	private int paragraphCount = 0;
	private long readStart;
	private boolean pendingStyleReset = false;

	/**
	 * Any non-hex character counts as 0, so "\'4z" gives 0x40.
	 */
	private int hexDigitValue( char c )
	{
		switch (c) {
			case '0': return 0x0;
			case '1': return 0x1;
			case '2': return 0x2;
			case '3': return 0x3;
			case '4': return 0x4;
			case '5': return 0x5;
			case '6': return 0x6;
			case '7': return 0x7;
			case '8': return 0x8;
			case '9': return 0x9;
			case 'A':
			case 'a': return 0xA;
			case 'B':
			case 'b': return 0xB;
			case 'C':
			case 'c': return 0xC;
			case 'D':
			case 'd': return 0xD;
			case 'E':
			case 'e': return 0xE;
			case 'F':
			case 'f': return 0xF;
			default:  return 0x0;
		}
	}

	private void appendChar( char c )
	{
		if ( skipNextChar ) {
			skipNextChar = false;
			return;
		}

		// Queued paragraph breaks are written with the current read's position. This also clears
		// pendingStyleReset, so no separate position tag is added.
		if ( atParagraphStart ) {
			DialogUtils.appendBreaks( text, paragraphCount, readStart, wrapLines );
			pendingStyleReset = false;
			atParagraphStart = false;
			paragraphCount = 0;
		}

		// On the first appended character of a read, the previous last character is tagged with
		// this read's start position.
		if ( pendingStyleReset ) {
			int l2 = text.length();
			if ( l2 > 0 ) {
				text.setSpan( new PositionSpan( readStart ), l2 - 1, l2, 0 );
			}
			pendingStyleReset = false;
		}

		if ( pendingIndent ) {
			for ( int i = 0 ; i < 4 ; ++i ) {
				text.append( '\u00A0' ); // Non-breaking space
			}
			pendingIndent = false;
		}

		text.append( c );
	}

	/**
	 * Matches by prefix, so "*" matches every "\*" destination, and "info" also matches longer
	 * words that start with it.
	 */
	private boolean isSkippedDestination( String w )
	{
		boolean isSkipped = false;
		for ( String s : skipDestinations ) {
			if ( w.startsWith( s ) ) {
				isSkipped = true;
				break;
			}
		}
		return isSkipped;
	}

	/**
	 * Acts on the finished control word held in wordBuffer. ch is the character that ended it.
	 */
	private void handleControlWord( char ch )
	{
		String word = wordBuffer.toString();
		wordBuffer.setLength( 0 );
		inControlWord = false;

		if ( isSkippedDestination( word ) ) {
			// Depth 1 stands for the group that contains the destination, whose '{' is already
			// consumed. A '{' delimiter opens one more level. For "{\fonttbl{\f0 Arial;}}", the
			// depth goes 2, then 1, then 0 at the final '}'.
			groupDepth = 1;
			if ( ch == '{' ) {
				++groupDepth;
			}
			inSkippedGroup = true;
			return;
		} else if (    word.compareTo( "par" ) == 0 // New paragraph
		            || word.compareTo( "page" ) == 0
		            || word.compareTo( "row" ) == 0
		) {
			// These three words each force at least one break and an indent before the next
			// visible character.
			atParagraphStart = true;
			pendingIndent = true;
			if ( paragraphCount < 1 ) {
				paragraphCount = 1;
			}
		} else if (    word.compareTo( "emspace" ) == 0 // Em space
		            || word.compareTo( "enspace" ) == 0 // En space
		            || word.compareTo( "tab" ) == 0     // Tab stop
		) {
			text.append( ' ' );
		} else if (    word.compareTo( "emdash" ) == 0  // Em dash
		            || word.compareTo( "endash" ) == 0 // En dash
		) {
			appendChar( '\u2212' );
		} else if (    word.compareTo( "ldblquote" ) == 0  // Left double quote
		            || word.compareTo( "rdblquote" ) == 0
		) {
			appendChar( '\"' );
		} else if (    word.compareTo( "lquote" ) == 0 // Left single quote
		            || word.compareTo( "rquote" ) == 0
		) {
			appendChar( '\'' );
		} else if (    word.compareTo( "line" ) == 0 // Line break
		            || word.compareTo( "cell" ) == 0
		) {
			// Consecutive breaks add to the paragraph spacing
			if ( atParagraphStart ) {
				++paragraphCount;
			}
			atParagraphStart = true;
		} else if ( word.compareTo( "bullet" ) == 0) {
			appendChar('\u2022');
		} else if ( word.startsWith( "u" ) ) { // Unicode symbol
			// For "u8212", char 8212 is appended and the next character is skipped. Other words
			// starting with u fail to parse, leave i at -1 and are ignored.
			String code = word.substring( 1 );
			int i = -1;
			try {
				i = Integer.parseInt( code );
			}
			catch (NumberFormatException ignored) { }
			if ( i != -1 ) {
				appendChar(( char ) i );
				skipNextChar = true;
			}
		}

		// A backslash delimiter starts the next control word at once.
		if ( ch == '\\' ) {
			inControlWord = true;
		}
	}

	@Override
	public SpannableStringBuilder parse()
	throws IOException
	{
		char[] buffer;
		text = new SpannableStringBuilder();
		long startPos = source.getPosition();

		int iLine = 0;
		while ( text.length() < 4096  && iLine < 64 ) {
			readStart = source.getPosition();
			String bufferStr = source.readLine('\0');
			// This marks that no character of the current read has been appended yet. appendChar
			// and the active handling depend on it.
			pendingStyleReset = true;
			if ( source.lineComplete ) {
				++iLine;
			}
			if ( bufferStr == null ) {
				if ( exhausted ) {
					return null;
				} else {
					exhausted = true;
					break;
				}
			}

			buffer = bufferStr.toCharArray();
			int i = 0;
			int length = bufferStr.length();
			while ( i < length ) {
				// Inside a skipped group, only braces matter, and they are counted until the group
				// closes.
				if ( inSkippedGroup ) {
					if ( buffer[i] == '{' ) {
						++groupDepth;
					} else if ( buffer[i] == '}' ) {
						--groupDepth;
						if ( groupDepth == 0 ) {
							inSkippedGroup = false;
						}
					}
					++i;
					continue;
				}

				if ( inControlWord ) {
					// Letters, digits and '-' extend the word, so "\fs24" gives "fs24". A '*' is
					// accepted only as the first character, for "\*" destinations.
					if (    ((buffer[i] >= 'a') && (buffer[i] <= 'z'))
					     || ((buffer[i] >= 'A') && (buffer[i] <= 'Z'))
					     || ((buffer[i] >= '0') && (buffer[i] <= '9'))
					     || buffer[i] == '-'
					) {
						wordBuffer.append( buffer[i] );
						++i;
						continue;
					} else if (    buffer[i] == '*'
					            && wordBuffer.length() == 0
					) {
						wordBuffer.append( buffer[i] );
						++i;
						continue;
					}
					handleControlWord( buffer[i] );
					// A space delimiter is consumed. Any other delimiter falls through and is
					// processed normally below.
					if (   inSkippedGroup
					    || buffer[i] == ' '
					) {
						++i;
						continue;
					}
				}

				switch ( buffer[i]) {
					case '{':
					case '}':
						++i;
						break;

					case '\\':
						inControlWord = false;
						// A backslash that is the last character of a read counts as one more
						// paragraph break.
						if ( i + 1 == length ) {
							atParagraphStart = true;
							pendingIndent = true;
							++paragraphCount;
							++i;
						} else if (    i + 3 < length
						            && buffer[i + 1] == '\''
						) {
							// "\'e9" combines two hex digits into 0xE9, which is then looked up in
							// charTable.
							int code = (hexDigitValue( buffer[i + 2]) << 4 ) | hexDigitValue( buffer[i + 3] );
							i += 4;
							if ( code < charTable.length ) {
								appendChar( charTable[code]);
							}
						} else if (    i + 1 < length
						            && (   buffer[i + 1] == '\\'
						                || buffer[i + 1] == '{'
						                || buffer[i + 1] == '}'
						            )
						) {
							appendChar( buffer[i + 1] );
							i += 2;
						} else if (    i + 1 < length
						            && buffer[i + 1] == '~'
						) {
							text.append( ' ' ); // Non-breaking space
							i += 2;
						} else if (    i + 1 < length
						            && buffer[i + 1] == '_'
						) {
							appendChar( '-' ); // Non-breaking hyphen
							i += 2;
						} else if (    i + 1 < length
						            && buffer[i + 1] == '-'
						) {
							i += 2; // Optional hyphen
						} else {
							inControlWord = true;
							// While active, a control word met before any character of this read
							// is appended drops earlier text and restarts the chunk at this read.
							if ( active ) {
								if ( pendingStyleReset ) {
									text = new SpannableStringBuilder();
									startPos = readStart;
									pendingStyleReset = false;
								}
								active = false;
							}
							++i;
						}
						break;

					default:
						appendChar( buffer[i] );
						++i;
						break;
				}
			}
			// A control word still open at the end of a read is finished as if a space followed
			// it.
			if ( inControlWord ) {
				handleControlWord( ' ' );
			}
		}
		if ( text.length() > 0 ) {
			text.setSpan( new PositionSpan( startPos ), 0, 1, 0 );
		}
		return text;
	}
}
