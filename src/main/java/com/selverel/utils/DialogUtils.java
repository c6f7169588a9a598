/*
 * Builds simple alert dialogs on an activity and posts short toasts through the main-thread
 * handler, so that a caller on any thread can toast.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selverel.libs.utils.ThreadUtils;

public class DialogUtils {
	/** Shows the message with an OK button. */
	public static Dialog showOk(Activity activity, String message) {
		// A null listener on OK just dismisses the dialog; the dialog is returned so the caller
		// can dismiss it itself.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.create();
		dialog.show();
		return dialog;
	}

	/** Asks whether to exit; yes finishes the activity. */
	public static void askExit(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage("Do you want to exit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only Yes finishes the activity; No has no listener, so it just closes
						// the dialog.
						activity.finish();
					}
				})
				.setNegativeButton("No", null)
				.show();
	}

	/** A short toast, from any thread. */
	public static void makeToast(final String message) {
		// Posting to the main handler lets worker threads toast; the context comes from AppKeys
		// because no activity is passed.
		ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
			Toast.makeText(AppKeys.getContext(), message, Toast.LENGTH_SHORT).show();
		}});
	}
}
