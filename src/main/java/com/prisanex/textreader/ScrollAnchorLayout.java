/*
 * Layout that reacts to a height change after the owning ReaderActivity flags a configuration
 * change. It scrolls the activity's scroll view so that the same fraction of the content stays at
 * the middle of the viewport. The state it uses lives in the activity: savedHeight, savedScrollY,
 * savedOffset and configChanged.
 */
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
         if (owner.savedHeight == 0)
            owner.savedHeight = owner.state.settings.scrollView.getHeight();
         if (owner.configChanged) {
            owner.configChanged = false;
            // Keep the middle of the viewport at the same relative position after resizing
            float pos = ((float) (owner.savedHeight / 2) + owner.savedScrollY) / owner.savedOffset;
            if (pos > 1) pos = 1;
            owner.savedHeight = owner.state.settings.scrollView.getHeight();
            pos = pos * h;
            owner.savedScrollY = (int)pos - owner.savedHeight / 2;
            if (owner.savedScrollY < 0) owner.savedScrollY = 0;
            owner.state.settings.scrollView.scrollTo(0, owner.savedScrollY);
         }
      } catch (Throwable err) {
      }
      // Runs on every resize, so the next change divides by this height.
      owner.savedOffset = h;
   }

   public ScrollAnchorLayout(Context context) {
      super(context);
      owner = (ReaderActivity)context;
   }
}
