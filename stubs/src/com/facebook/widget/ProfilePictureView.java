package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): shows a plain grey
 * square in place of the person's picture.
 */
public class ProfilePictureView extends View {
	public static final int SMALL = -2;

	int presetSize = SMALL;
	String profileId;

	public ProfilePictureView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
	}

	/** SMALL is 50 dp a side, any other preset 100 dp. */
	public void setPresetSize(int sizeType) {
		presetSize = sizeType;
		requestLayout();
	}

	public void setProfileId(String userId) {
		profileId = userId;
		setContentDescription(userId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int side = Math.round((presetSize == SMALL ? 50 : 100) * getResources().getDisplayMetrics().density);
		setMeasuredDimension(side, side);
	}
}
