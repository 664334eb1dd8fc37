/*
 * Turns HTML read from source into a styled SpannableStringBuilder, one chunk per parse call. Each
 * read from source.readLine('>') is walked character by character. Characters between '<' and '>'
 * collect in tagBuffer, and each closed tag updates the state flags. Visible text is appended with
 * runs of spaces collapsed. Breaks, paragraph indents and the starts of bold, italic, underline
 * and code spans are deferred in fields until the next visible character, so nothing is emitted
 * for elements that hold no text. Because all this state lives in fields, a tag or element split
 * across parse calls carries on into the next call.
 */
package com.prisanex.textreader;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.io.IOException;
import java.util.Locale;

class HtmlParser extends DocumentParser {

	HtmlParser( LineReader fileReader,
	            ReaderSettings renderSettings,
	            boolean wrapLines )
	{
		super( fileReader, renderSettings, wrapLines );
	}

	private SpannableStringBuilder text;
	private final StringBuilder tagBuffer = new StringBuilder();
	private boolean inComment = false;
	private boolean inTag = false;
	private boolean inTitle = false;
	private boolean inScript = false;
	private boolean inNoscript = false;
	private boolean inIframe = false;
	private boolean inStyle = false;
	private boolean inHeading = false;
	private boolean pendingParagraph = false;
	private boolean inCode = false;
	private boolean inPre = false;
	private boolean inListItem = false;
	private boolean inLink = false;
	private int boldStart = -1;
	private int strongStart = -1;
	private int linkStart = -1;
	private int codeStart = -1;
	private boolean preserveNewlines = false;
	private boolean pendingBreak = false;
	private int breakCount = 0;
	private int lineCount = 0;
	private boolean lastWasSpace = true;

	/**
	 * Returns the input's value attribute with entities decoded. Returns "" for hidden inputs, a
	 * missing or unterminated value, or any exception. Example: type="text" value="a &amp; b"
	 * gives "a & b".
	 */
	private String extractInputValue( String tag )
	{
		try {
			String key = tag.toLowerCase( Locale.getDefault() );
			// Spaces are removed so that spaced forms such as type = "hidden" also match the three
			// hidden checks.
			key = key.replace( " ", "" );
			if (   key.contains( "type=\"hidden" )
			    || key.contains( "type='hidden" )
			    || key.contains( "type=hidden" )
			) {
				return "";
			}

			// The split is done on the original-case tag, so only a lowercase " value" attribute
			// is found, and p[1] holds the text that follows its first occurrence.
			String[] p = tag.split( " value" );
			if ( p.length < 2 ) {
				return "";
			}

			int i = 0;
			int len = p[1].length();
			// This skips to the '=' and then past it. Text with no '=' leaves i at len and returns
			// "".
			while ( i < len && p[1].charAt( i ) != '=' ) {
				++i;
			}
			++i;
			if ( i >= len ) {
				return "";
			}

			while ( i < len && (p[1].charAt( i ) == ' ') ) {
				++i;
			}

			if ( i >= len ) {
				return "";
			}

			StringBuilder value = new StringBuilder();
			switch (p[1].charAt( i )) {
				case '"':
					++i;
					while ( i < len && p[1].charAt( i ) != '"' ) {
						value.append( p[1].charAt( i++ ) );
					}
					// A quote that is never closed in p[1] counts as unterminated and gives "".
					if ( i >= len ) {
						return "";
					}
					break;
				case '\'':
					++i;
					while ( i < len && p[1].charAt( i ) != '\'' ) {
						value.append( p[1].charAt( i++ ) );
					}
					if ( i >= len ) {
						return "";
					}
					break;
				default:
					// An unquoted value ends at the next space. If no space follows it within
					// p[1], i reaches len and the result is "".
					while ( i < len && p[1].charAt( i ) != ' ' ) {
						value.append( p[1].charAt( i++ ) );
					}
					if ( i >= len ) {
						return "";
					}
					break;

			}

			// Entities in the raw value are decoded by Html.fromHtml, so "a &amp; b" becomes "a &
			// b".
			return Html.fromHtml( value.toString()).toString();
		} catch (Exception ignored) {
		}

		return "";
	}

	/**
	 * Returns true when the six characters at i spell "&nbsp;". The i + 6 <= len test comes first,
	 * so no index at or past len is ever read.
	 */
	private boolean isNbspAt( char[] buffer, int len, int i )
	{
		return i + 6 <= len
		       && buffer[i    ] == '&'
		       && buffer[i + 1] == 'n'
		       && buffer[i + 2] == 'b'
		       && buffer[i + 3] == 's'
		       && buffer[i + 4] == 'p'
		       && buffer[i + 5] == ';'
		;
	}

	/**
	 * Handles a link end in one of two ways. If inLink is still set, the link got no visible text,
	 * so only the flag is cleared. Otherwise the span from linkStart to the current end is
	 * underlined and linkStart is reset to -1.
	 */
	private void closeLink()
	{
		if ( inLink ) {
			inLink = false;
		} else if ( linkStart != -1 ) {
			text.setSpan( new UnderlineSpan(), linkStart, text.length(), 0 );
			linkStart = -1;
		}
	}

	/**
	 * Gathers about 4096 characters or 64 complete reads per call. When the source runs out, the
	 * first call returns what it has, and a later call with exhausted set returns null.
	 */
	@Override
	public SpannableStringBuilder parse()
	throws IOException
	{
		char[] buffer;
		text = new SpannableStringBuilder();
		// This is the source position of the chunk's first read. It is tagged onto the chunk's
		// first character at the end of the call, and the active handling can move it forward.
		long startPos = source.getPosition();

		int iLine = 0;
		while ( text.length() < 4096 && iLine < 64 ) {
			long pos = source.getPosition();
			// Only reads with lineComplete count toward the 64-read limit. A null result means the
			// source is out of data.
			String bufferStr = source.readLine( '>' );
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
			// While inside a comment, whole reads are dropped until one contains "-->".
			if ( inComment && !bufferStr.contains( "-->" ) ) {
				continue;
			}
			buffer = bufferStr.toCharArray();
			int length = bufferStr.length();
			for ( int i = 0 ; i < length ; ++i ) {
				switch ( buffer[i]) {
					case '<':
						// A '<' met inside a tag, for example inside a comment, is kept as tag
						// text. Otherwise tagBuffer is cleared to start a new tag.
						if ( inTag ) {
							tagBuffer.append( buffer[i] );
						} else {
							tagBuffer.setLength( 0 );
							inTag = true;
						}
						break;
					case '>': {
						if ( preserveNewlines && !inTag ) {
							text.append( buffer[i] );
						}
						// While active, a '>' outside any tag is taken to mean the text so far
						// began inside a tag. That text is discarded and the chunk restarts at
						// this read. The first real tag ends this state.
						if ( active ) {
							if ( !inTag ) {
								text = new SpannableStringBuilder();
								startPos = pos;
								break;
							}
							active = false;
						}
						String tag = tagBuffer.toString().toLowerCase(Locale.getDefault()).trim();
						if ( tag.startsWith( "!--" ) ) {
							inComment = true;
							// When the comment does not yet end in "--", the break skips the inTag
							// = false at the end of this case. tagBuffer then keeps growing, and
							// the next '>' tests the whole comment again. For "<!-- a > b -->",
							// the first '>' sees "!-- a ", and only the final '>' sees a tag
							// ending in "--".
							if ( !tag.endsWith( "--" ) ) {
								break;
							}
							inComment = false;
						} else if ( tag.startsWith( "title" ) ) {
							inTitle = true;
						} else if ( tag.startsWith( "/title" ) ) {
							inTitle = false;
						} else if ( tag.startsWith( "script" ) ) {
							inScript = true;
						} else if ( tag.startsWith( "/script" ) ) {
							inScript = false;
						} else if ( tag.startsWith( "noscript" ) ) {
							inNoscript = true;
						} else if ( tag.startsWith( "/noscript" ) ) {
							inNoscript = false;
						} else if ( tag.startsWith( "iframe" ) ) {
							inIframe = true;
						} else if ( tag.startsWith( "/iframe" ) ) {
							inIframe = false;
						} else if ( tag.startsWith( "style" ) ) {
							inStyle = true;
						} else if ( tag.startsWith( "/style" ) ) {
							inStyle = false;
						} else if ( !inScript ) {
							if ( tag.startsWith( "br" )    // Line break
							     || tag.startsWith( "tr " ) // Table row
							     || tag.compareTo( "tr" ) == 0
							) {
								// Each extra break tag before the next text adds one break. Three
								// <br> in a row give breakCount 0, then 1, then 2, and 2 is passed
								// to appendBreaks.
								if ( pendingBreak ) {
									++breakCount;
								}
								pendingBreak = true;
							} else if ( tag.startsWith( "div" ) ||   // Block element
							            tag.startsWith( "table" ) || // Table
							            tag.compareTo( "/tr") == 0 ||
							            tag.compareTo( "/ul" ) == 0    // End of list
							) {
								pendingBreak = true;
								// Block tags raise breakCount to at least 2 but never lower a
								// larger value already queued.
								if ( breakCount < 2 ) {
									breakCount = 2;
								}
								closeLink();
							} else if ( tag.startsWith( "dd" ) ||
							            tag.startsWith( "dt" )
							) {
								if ( pendingBreak ) {
									++breakCount;
								}
								if ( breakCount < 1 ) {
									breakCount = 1;
								}
								pendingBreak = true;
								// A paragraph or dd/dt also queues a four-space non-breaking
								// indent before its first text.
								pendingParagraph = true;
							} else if ( tag.startsWith("p ") ||        // Paragraph
							            tag.compareTo( "p" ) == 0
							) {
								if ( pendingBreak ) {
									++breakCount;
								}
								if ( breakCount < 1 ) {
									breakCount = 1;
								}
								pendingBreak = true;
								pendingParagraph = true;
								closeLink();
							} else if ( tag.compareTo( "/p" ) == 0 ) {
								pendingParagraph = false;
								closeLink();
							} else if ( tag.startsWith( "li " ) || // List entry
							            tag.compareTo( "li" ) == 0
							) {
								inListItem = true;
								pendingBreak = true;
								if ( breakCount < 1 ) {
									breakCount = 1;
								}
							} else if ( tag.startsWith( "/li " ) ||   // Close list entry
							            tag.compareTo( "/li" ) == 0
							) {
								inListItem = false;
								closeLink();
							} else if (   tag.startsWith( "h1" ) // Heading
							           || tag.startsWith( "h2" )
							           || tag.startsWith( "h3" )
							           || tag.startsWith( "h4" )
							           || tag.startsWith( "h5" )
							           || tag.startsWith( "h6" )
							) {
								inHeading = true;
								pendingBreak = true;
								// The bold start is deferred through inHeading to the first
								// heading character, and any queued count is replaced by 4.
								breakCount = 4;
							} else if (   tag.startsWith( "/h1" ) // End heading
							           || tag.startsWith( "/h2" )
							           || tag.startsWith( "/h3" )
							           || tag.startsWith( "/h4" )
							           || tag.startsWith( "/h5" )
							           || tag.startsWith( "/h6" )
							) {
								// If inHeading is still set, the heading held no text, so no bold
								// span or break is made. Otherwise bold runs from boldStart to
								// here, and three breaks are queued.
								if ( inHeading ) {
									inHeading = false;
								} else {
									if ( boldStart != -1 ) {
										text.setSpan( new StyleSpan( Typeface.BOLD ), boldStart, text.length(), 0 );
										boldStart = -1;
									}
									pendingBreak = true;
									breakCount = 3;
								}
							} else if ( tag.startsWith( "hr" ) ) { // Horizontal line
								pendingBreak = true;
								breakCount = 3;
							} else if ( tag.startsWith( "strong" ) ) {
								// The text from strongStart to the closing tag gets an ITALIC
								// StyleSpan.
								strongStart = text.length();
							} else if ( tag.startsWith( "/strong" ) ) {
								if ( strongStart != -1 ) {
									text.setSpan( new StyleSpan( Typeface.ITALIC ), strongStart, text.length(), 0 );
									strongStart = -1;
								}
							}  else if ( tag.startsWith( "code") ) {
								inCode = true;
							} else if ( tag.startsWith( "/code" ) ) {
								// This uses the same pattern as headings: an unconsumed inCode
								// means the code element was empty. Otherwise the monospace
								// typeface and relative size spans cover codeStart to here.
								if ( inCode ) {
									inCode = false;
								} else if ( codeStart != -1 ) {
									text.setSpan( new TypefaceSpan( typeface ), codeStart, text.length(), 0 );
									text.setSpan( new RelativeSizeSpan( textSize ), codeStart, text.length(), 0 );
									codeStart = -1;
								}
							} else if ( tag.startsWith( "pre" ) ) {
								inPre = true;
								pendingBreak = true;
								if ( breakCount < 2 ) {
									breakCount = 2;
								}
							} else if ( tag.startsWith( "/pre" ) ) {
								// If inPre is still set, the pre element had no text. Otherwise
								// its typeface and size spans are closed, newlines stop being
								// kept, and at least two breaks are queued.
								if ( inPre ) {
									inPre = false;
									preserveNewlines = false;
								} else {
									if ( codeStart != -1 ) {
										text.setSpan( new TypefaceSpan( typeface ), codeStart, text.length(), 0 );
										text.setSpan( new RelativeSizeSpan( textSize ), codeStart, text.length(), 0 );
										codeStart = -1;
									}
									preserveNewlines = false;
									pendingBreak = true;
									if ( breakCount < 2 ) {
										breakCount = 2;
									}
								}
							} else if ( tag.startsWith( "a ") ) {
								// A self-closing "<a .../>" is ignored. For any other link, a
								// space separates the link from a preceding word, and the
								// underline start is deferred through inLink.
								if ( !tag.endsWith( "/" ) ) {
									if ( !lastWasSpace ) {
										text.append( ' ' );
									}
									lastWasSpace = true;
									inLink = true;
								}
							} else if ( tag.startsWith( "/a " ) ||
							            tag.compareTo( "/a" ) == 0
							) {
								closeLink();
							} else if (   tag.startsWith( "/th" )     || // Table header
							              tag.startsWith( "/td" )     || // Table cell
							              tag.startsWith( "span " )   || // Inline element
							              tag.startsWith( "/option" )    // Entry in drop-down menu
							) {
								if ( !lastWasSpace ) {
									text.append( ' ' );
								}
								lastWasSpace = true;
							} else if ( tag.startsWith( "input " ) ) {
								// tagBuffer is passed instead of tag so the value keeps its
								// original case. A value of a & b shows as "[a & b]".
								String value = extractInputValue( tagBuffer.toString() );
								if ( value.length() > 0 ) {
									text.append(String.valueOf( '[' )).append( value ).append(String.valueOf( ']' ));
								}
							}
						}
						inTag = false;
						break;
					}

					default:
						if ( inTag ) {
							tagBuffer.append( buffer[i] );
						} else if (    !inTitle
						            && !inScript
						            && !inStyle
						            && !inNoscript
						            && !inIframe
						) {
							// Only a character other than a space, a tab or "&nbsp;" flushes the
							// deferred state. Breaks come first, then the indent, then the span
							// starts, so each span begins after any breaks and indent.
							if (    buffer[i] != ' '
							     && buffer[i] != '\t'
							     && !isNbspAt( buffer, length, i )
							) {
								if ( pendingBreak ) {
									DialogUtils.appendBreaks( text, breakCount, pos, wrapLines );
									pendingBreak = false;
									lineCount = 0;
									breakCount = 0;
								}
								if ( pendingParagraph ) {
									for ( int i2 = 0 ; i2 < 4 ; ++i2 ) {
										text.append( '\u00A0' ); // Append non breaking space
									}
									pendingParagraph = false;
								}
								if ( inHeading ) {
									boldStart = text.length();
									inHeading = false;
								}
								if ( inCode ) {
									codeStart = text.length();
									inCode = false;
								}
								if ( inPre ) {
									codeStart = text.length();
									inPre = false;
									preserveNewlines = true;
								}
								if ( inListItem ) { // Include list entry mark
									text.append(" \u2212 "); //no i18n
									inListItem = false;
								}
								if ( inLink ) {
									linkStart = text.length();
									inLink = false;
								}
								lastWasSpace = false;
							}
							if ( buffer[i]  == '&' ) { // HTML entities
								// Decodes entities, for example "&#x41;" to 'A', or a named one
								// through decodeEntity.
								int iEnd = i + 1;
								if (    iEnd < length
								     && buffer[iEnd] == '#'
								) {
									++iEnd;
								}
								while ( iEnd < length && DialogUtils.isEntityNameChar( buffer[iEnd] ) ) {
									++iEnd;
								}
								// A '&' is kept literally when the name runs to the end of the
								// read or has fewer than two characters after '&'. For example,
								// "&a;" gives iEnd - i - 2 = 0.
								if (    iEnd >= length
								     || (iEnd - i - 2) <= 0
								) {
									text.append( buffer[i] );
									break;
								}
								StringBuilder entity = new StringBuilder();
								if ( buffer[i + 1] == '#' ) {
									// If the number fails to parse, the character appended is
									// 0x20, a space.
									int c = 0x20;
									try {
										if (   buffer[i + 2] == 'x'
										    || buffer[i + 2] == 'X'
										) {
											for ( i += 3; i < iEnd; ++i ) {
												entity.append( buffer[i] );
											}
											c = Integer.parseInt( entity.toString(), 16 );
										} else {
											for ( i += 2; i < iEnd; ++i ) {
												entity.append( buffer[i] );
											}
											c = Integer.parseInt( entity.toString() );
										}
									} catch ( NumberFormatException ignored ) {
									}
									text.append(( char ) c );
								} else {
									for ( i += 1; i < iEnd; ++i ) {
										entity.append( buffer[i] );
									}
									text.append( DialogUtils.decodeEntity( entity.toString()));
								}
								// After the copy loop, i equals iEnd. A ';' there is consumed by
								// the outer loop's ++i, and any other character is stepped back
								// onto so it is processed normally.
								if ( buffer[i] != ';' ) {
									--i;
								}
								break;
							}
							switch ( buffer[i]) {
								case '\n':
									// A newline is kept only inside pre text, and it is tagged
									// with this read's position.
									if ( preserveNewlines ) {
										text.append( '\n' );
										int l2 = text.length();
										text.setSpan( new PositionSpan( pos ), l2 - 1, l2, 0 );
										lineCount = 0;
									}
									break;
								case '\t':
								case ' ': // Normal spaces and control characters
									// Outside pre, runs of spaces and tabs collapse to one space,
									// and none is added right after a break or at the start of the
									// text.
									if ( preserveNewlines || !lastWasSpace ) {
										text.append(' ');
									}
									lastWasSpace = true;
									break;
								default: // Other characters
									text.append( buffer[i] );
									break;
							}
						}
				}
			} // for
			// The end of each read adds a newline inside pre text, or otherwise at most one
			// separating space.
			if ( preserveNewlines ) {
				text.append( '\n' );
			} else if ( !lastWasSpace ) {
				text.append( ' ' );
			}
			lastWasSpace = true;
			++lineCount;
			// Once more than 1000 reads pass without a break resetting lineCount, the last
			// character is tagged with the current read's position.
			if ( lineCount > 1000 ) {
				int l2 = text.length();
				if ( l2 > 0 ) {
					text.setSpan( new PositionSpan( pos ), l2 - 1, l2, 0 );
				}
				lineCount = 0;
			}
		} // while
		// Spans still open are applied up to the chunk end, and their starts are set to 0. The
		// next parse call then continues the same style from its first character.
		int textLength = text.length();
		if ( boldStart != -1 ) {
			text.setSpan( new StyleSpan( Typeface.BOLD ), boldStart, textLength, 0 );
			boldStart = 0;
		}
		if ( strongStart != -1 ) {
			text.setSpan( new StyleSpan( Typeface.ITALIC ), strongStart, textLength, 0 );
			strongStart = 0;
		}
		if ( linkStart != -1 ) {
			text.setSpan( new UnderlineSpan(), linkStart, textLength, 0 );
			linkStart = 0;
		}
		if ( codeStart != -1 ) {
			text.setSpan( new TypefaceSpan( typeface ), codeStart, textLength, 0 );
			text.setSpan( new RelativeSizeSpan( textSize ), codeStart, textLength, 0 );
			codeStart = 0;
		}
		if ( text.length() > 0 ) {
			text.setSpan( new PositionSpan( startPos ), 0, 1, 0 );
		}
		return text;
	}
}
