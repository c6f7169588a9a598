package com.selverel.libs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Sends pictures to other apps.
 */
public class ShareUtils {
	/** Starts a chooser for sending the JPEG file. */
	public static void shareImage(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, "Share picture"));
	}
}
