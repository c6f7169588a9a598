package com.selverel.libs;

/**
 * Hands out request codes for startActivityForResult, a new one on each call. A support
 * FragmentActivity takes only the lower 16 bits.
 */
public class RequestCodes {
	static int next = 1000;

	public static synchronized int nextCode() {
		return next++;
	}
}
