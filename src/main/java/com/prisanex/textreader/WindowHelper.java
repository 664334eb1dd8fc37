/*
 * Static pass-throughs that hand view preparation and the compactness check to DeviceUtils
 * unchanged.
 */
package com.prisanex.textreader;

import android.app.Activity;
import android.view.View;

class WindowHelper {
	static void prepareView(View view) {
		DeviceUtils.prepareView(view);
	}
	
	static boolean isCompact(Activity activity) {
		return DeviceUtils.isCompact(activity);
	}
}
