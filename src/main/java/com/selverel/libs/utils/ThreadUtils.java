/*
 * Tells whether the caller runs on the main looper, and lends one Handler that posts to it.
 */
package com.selverel.libs.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
	static Handler mainHandler;

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static synchronized Handler getMainHandler() {
		// Made on first use; the lock keeps concurrent first calls to one Handler.
		if(mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}
}
