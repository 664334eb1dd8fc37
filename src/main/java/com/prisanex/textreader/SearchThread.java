/*
 * Searches forward from the parser's current position, one parsed chunk at a time, and reports the
 * first match to the activity through onPositionLoaded. Each chunk is prefixed with the previous
 * chunk's tail, as long as the query, so a match split across chunks is found. Both sides are
 * lowercased unless matchCase is set, and updateProgress follows the reader position. The reported
 * offset is the largest PositionSpan offset before the match, or an estimate, or -1 when nothing
 * matched or there is no parser. requestStop is seen before each chunk, because wait(1) releases
 * the monitor.
 */
package com.prisanex.textreader;

import android.text.Spanned;

import java.util.Locale;

class SearchThread extends Thread {
	private final ReaderActivity view;
	private final DocumentParser source;
	private final ReaderSettings settings;
	private boolean stopRequested;
	private String carry;

	public SearchThread( final ReaderActivity view, final DocumentParser source, final ReaderSettings settings ) {
		this.view = view;
		this.source = source;
		this.settings = settings;
		stopRequested = false;
		carry = "";
	}

	public synchronized void requestStop() {
		stopRequested = true;
	}

	public synchronized void run() {
		if( source != null ) {
			String query = settings.searchText;
			if( !settings.matchCase ) {
				query = query.toLowerCase( Locale.getDefault() );
			}
			long offset = source.source.getPosition();
			while( true ) {
				try {
					wait( 1 );
				}
				catch( InterruptedException ignored ) {
				}
				if( stopRequested ) {
					break;
				}
				Spanned span = null;
				try {
					span = source.parse();
				}
				catch( Throwable ignored ) {
				}
				if( span == null ) {
					break;
				}
				String contents0 = span.toString();
				contents0 = carry + contents0;
				String contents = contents0;
				if( !settings.matchCase ) {
					contents = contents0.toLowerCase( Locale.getDefault() );
				}
				final int index = contents.indexOf( query );
				if( index != -1 ) {
					final PositionSpan[] spans = span.getSpans( 0, index, PositionSpan.class );
					if( spans.length > 0 ) {
						long offs_max = spans[spans.length - 1].offset;
						for( final PositionSpan sp : spans ) {
							if( offs_max < sp.offset ) {
								offs_max = sp.offset;
							}
						}
						view.onPositionLoaded( offs_max );
					} else {
						// Without spans, the match is placed 200 characters before offset + index,
						// floored at 0: offset 1000 and index 50 give 850.
						offset = offset + index - 200;
						if( offset <= 0 ) {
							offset = 0;
						}
						view.onPositionLoaded( offset );
					}
					return;
				}
				try {
					// keep the tail so matches across chunk borders are found
					int len = query.length();
					if( contents.length() < len ) {
						len = contents.length();
					}
					carry = contents.substring( contents.length() - len );
					offset = source.source.getPosition();
					view.updateProgress( offset );
				}
				catch( Throwable ignored ) {
				}
			}
			view.onPositionLoaded( -1 );
		} else {
			view.onPositionLoaded( -1 );
		}
	}
}
