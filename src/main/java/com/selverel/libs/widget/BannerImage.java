/*
 * Takes the height it is given and derives the width from the image's intrinsic proportions.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView whose width follows its height by its image's aspect ratio.
 */
public class BannerImage extends ImageView {
	public BannerImage(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// A missing drawable or a non-positive intrinsic height falls back to ImageView's
		// measuring and avoids dividing by zero.
		if(d == null || d.getIntrinsicHeight() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Integer math, e.g. height 100 with a 300×150 image gives width 200.
		setMeasuredDimension(height * d.getIntrinsicWidth() / d.getIntrinsicHeight(), height);
	}
}
