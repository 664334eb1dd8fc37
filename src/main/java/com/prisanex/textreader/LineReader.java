/*
 * Wraps a Reader with a 4096-character buffer and hands out lines to the parsers while counting
 * the characters consumed. fill refills the buffer and advances offset by the previous buffer
 * length, so getPosition is offset plus pos. readLine splits at \n, \r or \r\n, and also at delim
 * or at length limits, clearing lineComplete on those cuts. readLine and close synchronize on the
 * wrapped reader.
 */
package com.prisanex.textreader;

import java.io.IOException;
import java.io.Reader;

class LineReader extends Reader {
	public boolean lineComplete;
	private final Reader source;
	private char[] buffer;
	private int pos;
	private long offset;
	private int bufferLength;

	public LineReader( final Reader r ) {
		super( r );
		source = r;
		buffer = new char[4096];
		offset = 0;
		bufferLength = 0;
	}

	/**
	 * When a read returns 0 or -1, the buffer and pos are left alone; callers test for -1 to
	 * detect the end.
	 */
	private int fill() throws IOException {
		final int nBytes = source.read( buffer, 0, buffer.length );
		if( nBytes > 0 ) {
			pos = 0;
			offset += bufferLength;
			bufferLength = nBytes;
		}
		return nBytes;
	}

	private boolean isClosed() {
		return buffer == null;
	}

	public long getPosition() {
		return offset + pos;
	}

	/**
	 * Resets offset and adds each skipped amount to it. It stops once n is reached, when the
	 * source skips 0, or on an IOException; pos and the buffer are untouched.
	 */
	public long skip( long n ) {
		long nskip = 10000;
		offset = 0;
		while( n > 0 && nskip > 0 ) {
			try {
				nskip = source.skip( n );
				n -= nskip;
				offset += nskip;
			}
			catch( IOException exc ) {
				break;
			}
		}
		return offset;
	}

	// Returns the next line; long lines are cut at the delimiter, at a '.' past 2000 chars or past 10000 chars,
	// in which case lineComplete is cleared.
	public String readLine( final char delim ) throws IOException {
		int i;
		lineComplete = true;
		synchronized( source ) {
			if( isClosed() ) {
				throw new IOException( "file is closed" );
			}
			if( pos >= bufferLength && fill() == -1 ) {
				return null;
			}
			for( i = pos; i < bufferLength; i++ ) {
				if( buffer[i] == '\n' ) {
					final String s = new String( buffer, pos, i - pos );
					pos = i + 1;
					return s;
				}
				if( buffer[i] == '\r' ) {
					final String s = new String( buffer, pos, i - pos );
					pos = i + 1;
					if( pos == bufferLength && fill() == -1 ) {
						return s;
					}
					if( buffer[pos] == '\n' ) {
						pos++;
					}
					return s;
				}
				// A delim more than 10 characters into the line ends it, and the delim is kept:
				// with '.', "Hello world." (11 characters before the dot) is cut after the dot,
				// but "Hi." is not.
				if( buffer[i] == delim && i - pos > 10 ) {
					final String s = new String( buffer, pos, i - pos + 1 );
					pos = i + 1;
					lineComplete = false;
					return s;
				}
			}
			final StringBuilder sb = new StringBuilder( 80 );
			sb.append( buffer, pos, bufferLength - pos );
			pos = bufferLength;
			int sep = 0;
			while( sep != '\n' ) {
				if( fill() == -1 ) {
					return sb.length() <= 0 && sep == 0 ? null : sb.toString();
				}
				// The limits count from the text already gathered in sb. With 1500 characters
				// gathered, a '.' beyond buffer index 500 cuts the line. With 7000, any '.' cuts,
				// and so does any character beyond index 3000.
				final int n_hlimit = 2000 - sb.length();
				final int n_mlimit = 10000 - sb.length();
				for( i = pos; i < bufferLength; i++ ) {
					if( sep == 0 ) {
						if( buffer[i] == '\n' || buffer[i] == '\r' ) {
							sep = buffer[i];
						} else if( buffer[i] == delim && i - pos > 10 ) {
							if( i > pos ) {
								sb.append( buffer, pos, i - pos + 1 );
							}
							pos = i + 1;
							lineComplete = false;
							return sb.toString();
						} else if( buffer[i] == '.' && i > n_hlimit ) {
							if( i > pos ) {
								sb.append( buffer, pos, i - pos + 1 );
							}
							pos = i + 1;
							lineComplete = false;
							return sb.toString();
						} else if( i > n_mlimit ) {
							if( i > pos ) {
								sb.append( buffer, pos, i - pos + 1 );
							}
							pos = i + 1;
							lineComplete = false;
							return sb.toString();
						}
					} else {
						if( sep != '\r' || buffer[i] != '\n' ) {
							if( i > pos ) {
								sb.append( buffer, pos, ( i - pos ) - 1 );
							}
							pos = i;
							return sb.toString();
						}
						if( i > pos ) {
							sb.append( buffer, pos, ( i - pos ) - 1 );
						}
						pos = i + 1;
						return sb.toString();
					}
				}
				if( sep == 0 ) {
					sb.append( buffer, pos, bufferLength - pos );
				} else {
					sb.append( buffer, pos, bufferLength - pos - 1 );
				}
				pos = bufferLength;
			}
			return sb.toString();
		}
	}

	@Override
	public void close() throws IOException {
		synchronized( source ) {
			if( !isClosed() ) {
				source.close();
				buffer = null;
			}
		}
	}

	/**
	 * The single-character read always reports end of stream, while the array form delivers one
	 * buffered character per call.
	 */
	@Override
	public int read() {
		return -1;
	}

	@Override
	public int read( final char[] cbuf, final int off, final int len ) throws IOException {
		if( pos >= bufferLength && fill() == -1 ) {
			return -1;
		}
		cbuf[off] = buffer[pos++];
		return 1;
	}
}
