package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics service: it sends nothing and logs what it is given (tag
 * FlurryAgent).
 */
public class FlurryAgent {
	static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void onEvent(String event, Map<String, String> params) {
		Log.i(TAG, "onEvent " + event + " " + params);
	}

	public static void setGender(byte gender) {
		Log.i(TAG, "setGender " + gender);
	}
}
