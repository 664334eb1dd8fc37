package com.prisanex.textreader;

import android.content.Context;
import android.widget.LinearLayout;

class ScrollAnchorLayout extends LinearLayout {
   private final ReaderActivity owner;
    	
   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (owner == null) return;
      try {
         // The first size change records the viewport height if it is unknown.
         if (owner.viewportHeight == 0)
            owner.viewportHeight = owner.reader.page.scrollView.getHeight();
         if (owner.restoreScroll) {
            owner.restoreScroll = false;
            // Keep the middle of the viewport at the same relative position after resizing
            float pos = ((float) (owner.viewportHeight / 2) + owner.scrollOffset) / owner.layoutHeight;
            if (pos > 1) pos = 1;
            owner.viewportHeight = owner.reader.page.scrollView.getHeight();
            pos = pos * h;
            owner.scrollOffset = (int)pos - owner.viewportHeight / 2;
            if (owner.scrollOffset < 0) owner.scrollOffset = 0;
            owner.reader.page.scrollView.scrollTo(0, owner.scrollOffset);
         }
      } catch (Throwable err) {
      }
      // Updated even when restoring fails, so the next ratio uses the current height.
      owner.layoutHeight = h;
   }

   public ScrollAnchorLayout(Context context) {
      super(context);
      owner = (ReaderActivity)context;
   }
}
