package com.selverel.utils;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdmobUtils {
	/** Puts a banner for AppKeys' admobId into the container and asks it to load an ad. */
	public static void setupAd(Activity activity, int containerId) {
		AdView adView = new AdView(activity, AdSize.BANNER, AppKeys.getShared().admobId);
		((ViewGroup) activity.findViewById(containerId)).addView(adView);
		adView.loadAd(new AdRequest());
	}
}
