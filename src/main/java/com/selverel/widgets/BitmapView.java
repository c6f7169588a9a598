package com.selverel.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A ScrollZoomView showing a bitmap, in the bitmap's pixels as content coordinates.
 */
public class BitmapView extends ScrollZoomView {
	Bitmap bitmap;
	/** A copy of bitmap shown instead of it while the display is frozen. */
	Bitmap frozen;

	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows bmp, placed as autoFitMethod says. */
	public void setBitmap(Bitmap bmp) {
		setDrawable(drawableOf(bmp));
	}

	/** Shows bmp keeping zoom and scroll. */
	public void changeBitmap(Bitmap bmp) {
		show(drawableOf(bmp), false);
	}

	@Override
	public void setDrawable(Drawable d) {
		show(d, true);
	}

	void show(Drawable d, boolean fit) {
		bitmap = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		frozen = null;
		if(fit)
			super.setDrawable(d);
		else
			changeDrawable(d);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Keeps showing what is shown now, while the bitmap is written to, until the next
	 * changeBitmap or setBitmap.
	 */
	public void freezeDisplay() {
		// a second freeze during a run would copy a half-written bitmap
		if(bitmap == null || frozen != null)
			return;
		frozen = bitmap.copy(bitmap.getConfig(), false);
		changeDrawable(drawableOf(frozen));
	}

	Drawable drawableOf(Bitmap bmp) {
		if(bmp == null)
			return null;
		BitmapDrawable d = new BitmapDrawable(getResources(), bmp);
		// no density scaling: the content's size is the bitmap's
		d.setTargetDensity(bmp.getDensity());
		return d;
	}
}
