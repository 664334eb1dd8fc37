/*
 * Drawable that paints a vertical line with three dots beside it, all centred on its bounds, in
 * one fixed colour set in the constructor.
 */
package com.prisanex.textreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class DotsIcon extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	DotsIcon() {
		paint.setColor(0xddffffee);
	}
		
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// For 100 by 100 bounds, w and h are 37.5 and r is about 4.7: the line runs at x = -37.5
		// from about -23.4 to 23.4, and the dots sit at x = 4.7, y = -18.75, 0 and 18.75.
		float w = bounds.width() * 0.375f;
		float h = bounds.height() * 0.375f;
		float r = h * 0.125f;
		float x = (bounds.left + bounds.right) / 2;
		float y = (bounds.top + bounds.bottom) / 2;
		canvas.translate(x, y);
		canvas.drawLine(-w, -h/2-r, -w, h/2 + r, paint);
		canvas.drawCircle(r, -h/2, r, paint);
		canvas.drawCircle(r, 0, r, paint);
		canvas.drawCircle(r, h/2, r, paint);
		// Undoing the translate hands the canvas back as the caller passed it.
		canvas.translate(-x, -y);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {			
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
