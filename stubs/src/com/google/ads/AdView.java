package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the AdMob SDK's banner (an ad service): it fetches nothing and shows a plain
 * placeholder marked "Ad" of the banner's size.
 */
public class AdView extends TextView {
	final String adUnitId;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.round(size.height * density)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xffe8e070);
		setTextColor(Color.BLACK);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd " + adUnitId);
		setText("Ad");
	}
}
