/*
 * Span that leaves drawing unchanged and only carries a document offset on the text it covers.
 */
package com.prisanex.textreader;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

class PositionSpan extends CharacterStyle {

	final long offset;
	
	PositionSpan(long offset) {
		super();
		this.offset = offset;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
	}
}
