package com.selverel.mfcamera;

/** 
 * This class lets us manage debugging for a project in one place. 
 * Other classes can use the final constant DEBUG to turn on or off certain features.
 */
public final class BuildConfig {
	public final static boolean DEBUG = false;
}
