/*
 * Turns plain text from source into a chunk of at most about 4096 characters or 64 complete reads,
 * using source.readLine('.'). Each read is appended, followed by '\n' if it was complete. The last
 * character of each read is tagged with a PositionSpan holding that read's start position. A
 * trailing newline is removed, and the whole chunk gets the typeface and relative size spans. A
 * call after the source is used up returns null.
 */
package com.prisanex.textreader;

import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import java.io.IOException;

class TextParser extends DocumentParser {

	TextParser( LineReader fileReader,
	            ReaderSettings renderSettings,
	            boolean wrapLines )
	{
		super( fileReader, renderSettings, wrapLines );
	}

	@Override
	public SpannableStringBuilder parse()
	throws IOException
	{
		SpannableStringBuilder text = new SpannableStringBuilder();
		long startPos = source.getPosition();

		int iLine = 0;
		while ( text.length() < 4096 && iLine < 64 ) {
			long pos = source.getPosition();
			String bufferStr = source.readLine('.');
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

			text.append( bufferStr );
			if ( source.lineComplete ) {
				text.append( '\n' );
			}
			int l2 = text.length();
			if ( l2 > 0 ) {
				text.setSpan( new PositionSpan( pos ), l2 - 1, l2, 0 );
			}
		}
		int length = text.length();
		if (    length > 0
		     && text.charAt( length - 1) == '\n'
		) {
			// The chunk's final newline is removed.
			text.delete( length - 1, length );
		}
		length = text.length();
		if ( length > 0 ) {
			text.setSpan( new PositionSpan( startPos ), 0, 1, 0 );
			text.setSpan( new TypefaceSpan( typeface ), 0, length, 0 );
			text.setSpan( new RelativeSizeSpan( textSize ), 0, length, 0 );
		}
		return text;
	}
}
