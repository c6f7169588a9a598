/*
 * Two activity bases, one for plain and one for support fragment activities, each starting a
 * Flurry session in onStart with the app's key from AppKeys and ending it in onStop, so subclasses
 * that override those must call super.
 */
package com.selverel.utils;

import com.flurry.android.FlurryAgent;

/**
 * Activities that hold a Flurry session from onStart to onStop.
 */
public class Flurry {
	public static class Activity extends android.app.Activity {
		@Override
		protected void onStart() {
			super.onStart();
			FlurryAgent.onStartSession(this, AppKeys.getShared().flurryId);
		}

		@Override
		protected void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this);
		}
	}

	public static class FragmentActivity extends android.support.v4.app.FragmentActivity {
		@Override
		protected void onStart() {
			super.onStart();
			FlurryAgent.onStartSession(this, AppKeys.getShared().flurryId);
		}

		@Override
		protected void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this);
		}
	}
}
