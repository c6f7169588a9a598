/*
 * Draws a thin progress bar whose filled width eases toward the level instead of jumping to it.
 * onLevelChange records the target, restarts the timer and invalidates. Each draw then moves
 * drawLevel toward the target by a step from the timer, clamps it, and invalidates again until the
 * two match.
 */
package com.selverel.mfcamera;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.selverel.utils.DeviceInfo;
import com.selverel.utils.Timer;

public class SimpleProgressDrawable extends Drawable {

	int MAX_LEVEL = 10000;
	double MAX_LEVELD = MAX_LEVEL;
	
	public SimpleProgressDrawable() {
		super();
		speed = DeviceInfo.dpToPixels(30);
	}
	
	Paint paint = new Paint();
	
	double drawLevel = 0;
	
	double curLevel = 0;
	Timer timer = new Timer();
	double speed = 30;
	
	@Override
	public void draw(Canvas canvas) {
		double dt = timer.seconds();
		Rect bounds = getBounds();
		double l = drawLevel;
		double s = drawLevel > curLevel ? -1 : 1;
		// Because speed equals the width, the step reduces to dt times MAX_LEVEL whatever the
		// width is: a dt of 0.1 moves the drawn level 1000 toward the target.
		speed = bounds.width();
		// animate the drawn level towards the current level without overshooting
		drawLevel += speed*s*dt*MAX_LEVELD/bounds.width();
		// Clamping to curLevel stops the bar exactly on target, which lets the equality check
		// below end the redraw loop.
		if(s > 0)
			drawLevel = drawLevel > curLevel ? curLevel : drawLevel;
		else
			drawLevel = drawLevel < curLevel ? curLevel : drawLevel;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x7f112233);
		paint.setAntiAlias(true);
		canvas.drawRect(getBounds(), paint);
		// Width 200 at drawLevel 2500 fills 50 pixels from the left edge.
		int right = (int) Math.round(((double)bounds.width()*drawLevel)/MAX_LEVEL);
		barRect.set(bounds);
		barRect.right= right + barRect.left;
		paint.setColor(fgColor);
		canvas.drawRect(barRect, paint);
		if(drawLevel != curLevel) {
			invalidateSelf();
		}
	}
	RectF barRect = new RectF();
	int fgColor = 0xff00ff00;
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	int alpha;
	@Override
	public void setAlpha(int a) {
		this.alpha = a;
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
	String text = null;
	public void setText(String t) {
	}
	public void textUpdate() {
	}
	@Override
	public int getIntrinsicHeight() {
		return DeviceInfo.dpToPixels(2);
	}
	@Override
	protected boolean onLevelChange(int level) {
		curLevel = level;
		// A drop to 0 snaps at once instead of animating the bar back down.
		if(level == 0)
			drawLevel = 0;
		invalidateSelf();
		timer.start();
		return true;
	}
}
