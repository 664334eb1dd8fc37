/*
 * Custom View that paints a held TextView onto its own canvas. It reports the text's height plus a
 * fixed extra height. onMeasure lays the text out again only when the offered width changes and
 * caches the size, and onDraw then paints it.
 */
package com.prisanex.textreader;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

class TextPageView extends View {
    final TextView content;
    private int measuredWidth, measuredHeight, extraHeight;

    public TextPageView(final Context c, final TextView tv, final int addHeight) {
        super(c);
        content = tv;
        measuredWidth = 0;
        measuredHeight = 0;
        extraHeight = addHeight;
    }

    /**
     * Any throwable from drawing the text is ignored.
     */
    public void onDraw(final Canvas canvas) {
        try {
            content.draw(canvas);
        } catch (Throwable t) {
        }
    }

    /**
     * For a width of 720 the text is measured exactly 720 wide with unbounded height. The view
     * reports that height plus extraHeight. If measuring throws, the previously cached size is
     * kept.
     */
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width != measuredWidth) try {
            final int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            final int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(w, h);
            measuredWidth = width;
            measuredHeight = content.getMeasuredHeight();
            content.layout(0, 0, measuredWidth, measuredHeight);
        } catch (Throwable t) {
        }
        setMeasuredDimension(measuredWidth, measuredHeight + extraHeight);
    }

}
