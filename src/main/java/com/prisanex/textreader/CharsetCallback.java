/*
 * Receives the detector's charset name and stores it in result[0] only when
 * DialogUtils.isSupportedCharset accepts it; otherwise result keeps its earlier value.
 */
package com.prisanex.textreader;

import org.mozilla.universalchardet.CharsetListener;

class CharsetCallback implements CharsetListener {
	final DocumentLoader loader;
	final String[] result;

	CharsetCallback( final DocumentLoader loader, final String[] result ) {
		this.loader = loader;
		this.result = result;
	}

	public void report( final String charsetName ) {
		if( DialogUtils.isSupportedCharset( charsetName ) ) {
			result[0] = charsetName;
		}
	}
}
