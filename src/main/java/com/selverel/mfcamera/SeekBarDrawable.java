/*
 * Draws a horizontal slider as a drawable: a white background and a green bar whose length follows
 * the level out of 10000. When text is set, the slider drawable and black centered text are drawn
 * on top. getIntrinsicHeight also sets the text size from the height and remeasures the text, and
 * level changes only trigger a redraw.
 */
package com.selverel.mfcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.selverel.utils.DeviceInfo;

public class SeekBarDrawable extends Drawable {

	Drawable fg;
	
	int MAX_LEVEL = 10000;
	
	public SeekBarDrawable(Context context) {
		fg = context.getResources().getDrawable(R.drawable.slider);
	}
	Paint paint = new Paint();
	@Override
	public void draw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffffff);
		paint.setAntiAlias(true);
		boundsF.set(getBounds());
		canvas.drawRect(getBounds(), paint);
		float inset=boundsF.height()/2;
		Rect bounds = getBounds();
		// Integer math: width 300 at level 2500 gives right = left + 75.
		int right = bounds.left + bounds.width()*getLevel()/MAX_LEVEL;
		barRect.set(bounds);
		barRect.right= right;
		paint.setColor(fgColor);
		canvas.drawRect(barRect, paint);
		if(text != null) {
			fg.setBounds(getBounds());
			fg.draw(canvas);
			paint.setColor(Color.BLACK);
			// Subtracts the center of the measured text box from the drawable's center, so the
			// text lands centered; textRect comes from the last textUpdate call.
			int cx = (bounds.left + bounds.right) / 2 - (textRect.left + textRect.right) / 2;
			int cy = (bounds.bottom + bounds.top) / 2 - (textRect.bottom +  textRect.top) / 2;
			canvas.drawText(text, cx, cy, paint);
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
		text = t;
		textUpdate();
	}
	public void textUpdate() {
		if(text == null)
			return;
		// Fills textRect with the text's pixel bounds at the paint's current size.
		paint.getTextBounds(text, 0, text.length(), textRect);
	}
	Rect textRect = new Rect();
	RectF boundsF = new RectF();
	@Override
	public int getIntrinsicHeight() {
		// H is half of DeviceInfo.ppc(), rounded, and the font is half of H; a ppc of 60 gives H
		// 30 and font size 15. The text is remeasured only when that size changes, and H is then
		// raised to fg's minimum or intrinsic height if either is larger.
		int H = (int)Math.round(DeviceInfo.ppc() * 0.5);
		int fontSize = H/2;
		if(fontSize != (int)paint.getTextSize()) {
			paint.setTextSize(fontSize);
			textUpdate();			
		}
		if(H < fg.getMinimumHeight())
			H = fg.getMinimumHeight();
		if(H < fg.getIntrinsicHeight())
			H = fg.getIntrinsicHeight();
		return H;
	}
	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}
}
