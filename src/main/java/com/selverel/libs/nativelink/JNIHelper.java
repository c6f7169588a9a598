package com.selverel.libs.nativelink;

import android.app.Activity;
import android.app.ProgressDialog;

import com.selverel.libs.utils.ThreadUtils;

/**
 * Loads native libraries and shows one modal "Loading…" dialog while native work runs.
 */
public class JNIHelper {
	Activity activity;
	ProgressDialog loader;

	public static void smartLoadLibrary(String name) {
		System.loadLibrary(name);
	}

	public static JNIHelper init(Activity activity) {
		JNIHelper helper = new JNIHelper();
		helper.activity = activity;
		return helper;
	}

	/** Shows the dialog; off the UI thread this is posted to it. */
	public void loaderShow() {
		if(!ThreadUtils.isUIThread()) {
			ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
				loaderShow();
			}});
			return;
		}
		if(loader == null) {
			loader = new ProgressDialog(activity);
			loader.setMessage("Loading…");
			loader.setCancelable(false);
		}
		loader.show();
	}

	/** Hides the dialog; off the UI thread this is posted to it. */
	public void loaderDismiss() {
		if(!ThreadUtils.isUIThread()) {
			ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
				loaderDismiss();
			}});
			return;
		}
		if(loader != null)
			loader.dismiss();
	}
}
