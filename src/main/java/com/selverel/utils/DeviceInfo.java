/*
 * Reads the system display metrics fresh on each call and derives sizes from them: density for dp,
 * horizontal dpi over 2.54 for pixels per centimetre.
 */
package com.selverel.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Sizes from the display's metrics.
 */
public class DeviceInfo {
	static DisplayMetrics metrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	public static int dpToPixels(int dp) {
		// Rounds to the nearest pixel, so 10 dp at density 1.5 gives 15.
		return Math.round(dp * metrics().density);
	}

	/** Pixels per centimetre. */
	public static float ppc() {
		return metrics().xdpi / 2.54f;
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}
}
