package com.selverel.math;

/**
 * A rectangle by its top-left corner and its size.
 */
public class MFRect {
	public float x, y, width, height;

	public MFRect() {
	}

	public MFRect(MFRect r) {
		set(r);
	}

	public void set(MFRect r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	public float right() {
		return x + width;
	}

	public float bottom() {
		return y + height;
	}

	public float centerx() {
		return x + width / 2;
	}
}
