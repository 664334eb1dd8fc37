/*
 * Two static window helpers: one puts a view on a software layer, the other classes the screen as
 * compact by its smallest width.
 */
package com.prisanex.textreader;

import android.app.Activity;
import android.view.View;

/**
 * Window and screen helpers behind WindowHelper.
 */
class DeviceUtils {
	/**
	 * The colour picker draws a ComposeShader of two gradients, which needs a software layer.
	 */
	static void prepareView(View view) {
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * A screen under 600 dp on its shorter side is a phone-sized, compact one.
	 */
	static boolean isCompact(Activity activity) {
		// A 411 dp phone gives true, an 800 dp tablet false; exactly 600 is not compact.
		return activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}
}
