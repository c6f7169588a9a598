/*
 * A Drawable that draws nothing and ignores alpha and color filters.
 */
package com.selverel.mfcamera;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws nothing: the sliders' thumb.
 */
public class EmptyDrawable extends Drawable {
	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		// TRANSPARENT tells the framework this drawable covers nothing beneath it.
		return PixelFormat.TRANSPARENT;
	}
}
