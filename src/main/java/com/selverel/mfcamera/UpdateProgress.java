/*
 * Turns progress and visibility requests from any thread into work run through a Handler. setValue
 * keeps at most one update pending, and that update applies the newest value when it runs.
 * hide(true) hides the bar after one second, hide(false) shows it at once, and each call cancels
 * the previous pending change.
 */
package com.selverel.mfcamera;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public class UpdateProgress  implements Runnable {
	public ProgressBar progress;
	int value;
	boolean updating = false;
	boolean hide = false;
	boolean hiding = false;
	Runnable hideRunnable = new Runnable() { public void run() {
		synchronized(UpdateProgress.this) {
			// Applies the current hide value, so only the latest hide call decides visibility.
			if(hiding) {
				if(hide)
					progress.setVisibility(View.GONE);
				else
					progress.setVisibility(View.VISIBLE);
				hiding = false;
			}
		}
	}};
	/**
	 * Built with the object, so it binds to the Looper of the constructing thread, which must have
	 * one.
	 */
	Handler handler = new Handler();
	public void run() {
		synchronized(this) {
			progress.setProgress(value);
			updating = false;
		}
	}
	public synchronized void setValue(int v) {
		value = v;
		if(!updating) {
			updating = true;
			handler.post(this);
		}
	}
	public synchronized void hide(boolean h) {
		hide = h;
		hiding = true;
		int delay = hide ? 1000 : 0;
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, delay);
	}
	public synchronized boolean isUpdating() {
		return updating;
	}
}
