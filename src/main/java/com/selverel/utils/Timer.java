package com.selverel.utils;

import android.os.SystemClock;

/**
 * Runs from its creation; start() restarts it.
 */
public class Timer {
	long startTime;

	public Timer() {
		start();
	}

	public void start() {
		startTime = SystemClock.uptimeMillis();
	}

	/** Seconds since the last start, without restarting. */
	public double seconds() {
		return (SystemClock.uptimeMillis() - startTime) / 1000.0;
	}
}
