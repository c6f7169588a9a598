package com.selverel.utils;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;

/**
 * The app's keys for the outside services, and the context that the utils use.
 */
public class AppKeys {
	static AppKeys shared = new AppKeys();
	static Context context;

	public String admobId;
	public String flurryId;

	public static void setContext(Context c) {
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	public static Context getContext() {
		return context;
	}

	public static AppKeys getShared() {
		return shared;
	}

	static boolean acraStarted = false;

	/** Starts ACRA, once per process (ACRA refuses a second start). */
	public static synchronized void initACRA(Application app) {
		if(!acraStarted)
			ACRA.init(app);
		acraStarted = true;
	}

	/** The package name of the store that installed the app, or null. */
	public static String getInstallerPackageName() {
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}
}
