/*
 * Draws a row of equal parts divided by thin lines, and highlights the part picked by the drawable
 * level. setParts allocates the boundary array and onBoundsChange recomputes it, so both the part
 * count and the bounds must be set before draw places things correctly. Level n selects part n-1,
 * so level 0 selects none.
 */
package com.selverel.mfcamera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selverel.utils.DeviceInfo;

public class SeparatorDrawable extends Drawable {
	int width; //pixels
	/**
	 * While parts is 0, xStarts stays null and draw does nothing.
	 */
	int parts = 0;
	/**
	 * Starts at 0, so the first part is highlighted before any level is set.
	 */
	int selectedPart = 0;

	Drawable bgNormal;
	Drawable bgHighlighted;

	Paint paint = new Paint();
	Rect rect = new Rect();

	public SeparatorDrawable() {
		this.setColor(Color.BLACK);
		width = DeviceInfo.dpToPixels(1);
	}
	public SeparatorDrawable(int p) {
		this();
		setParts(p);
	}
	public SeparatorDrawable(Drawable bg, Drawable bgHigh, int p) {
		this(p);
		setBgNormal(bg);
		setBgHighlighted(bgHigh);
	}
	public void setBgNormal(Drawable bg) {
		bgNormal = bg;
		invalidateSelf();
	}
	public void setBgHighlighted(Drawable bg) {
		bgHighlighted = bg;
		invalidateSelf();
	}
	public void setParts(int p) {
		if(p != parts) {
			parts = p;
			// Holds parts+1 entries: the left edge of each part plus the right edge of the bounds.
			xStarts = new int[parts+1];
			updateStarts();
			invalidateSelf();
		}
	}
	int[] xStarts;
	void updateStarts() {
		// no parts set yet
		if(xStarts == null)
			return;
		Rect bounds = getBounds();
		for(int i = 0; i < parts; i++) {
			// Each boundary is rounded to a pixel: bounds 0 to 100 with 3 parts give 0, 33, 67,
			// 100, so part widths can differ by one pixel.
			double xd = (double)bounds.left + ((double)i*bounds.width()) / (double)parts;
			int x = (int)Math.round(xd);
			xStarts[i] = x;
		}
		xStarts[parts] = bounds.right;
	}
	public void drawHighlight(Canvas canvas) {
		if(bgHighlighted != null) {
			Rect bounds = getBounds();
			int pos = selectedPart;
			// A negative selection, from level 0, draws no highlight.
			if(pos >= 0) {
				bgHighlighted.setBounds(xStarts[pos], bounds.top, xStarts[pos+1], bounds.bottom);
				bgHighlighted.draw(canvas);
			}
		}
	}
	public void drawNormal(Canvas canvas, int pos) {
		if(bgNormal != null) {
			Rect bounds = getBounds();
			bgNormal.setBounds(xStarts[pos], bounds.top, xStarts[pos+1], bounds.bottom);
			bgNormal.draw(canvas);
		}
	}
	@Override
	public void draw(Canvas canvas) {
		if(parts > 0) {
			Rect bounds = getBounds();
			for(int i = 0; i < parts; i++) {
				if(i == selectedPart)
					drawHighlight(canvas);
				else
					drawNormal(canvas, i);
			}
			//draw separating lines on top of backgrounds
			for(int i = 1; i < parts; i++) {
				// Centers each line on its boundary: with width 3 at boundary 33, x rounds from
				// 31.5 to 32 and the line covers 32 to 35.
				double xd = xStarts[i] - (double)width/2;
				int x = (int)Math.round(xd);
				canvas.drawRect(x, bounds.top, x + width, bounds.bottom, paint);
			}
		}
	}
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}
	public void setColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}
	@Override
	public void onBoundsChange(Rect newBounds) {
		updateStarts();
	}
	@Override
	public boolean onLevelChange(int level) {
		// Returns true only when the selection moves, which tells Drawable a visible change
		// happened.
		if(level - 1 != selectedPart) {
			selectedPart = level-1;
			invalidateSelf();
			return true;
		}
		return false;
	}
}
