/*
 * Span that sets one typeface on the paint for both measuring and drawing, so the widths used to
 * lay out lines match the glyphs that are drawn.
 */
package com.prisanex.textreader;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

class TypefaceSpan extends MetricAffectingSpan {
	private final Typeface typeface;
	
	TypefaceSpan(Typeface typeface) {
		this.typeface = typeface;
	}
    	
	private void applyTypeface(Paint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypeface(ds);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint);
	}
}
