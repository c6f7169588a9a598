/*
 * Draws a plain color over its bounds and switches to a second color while the view state holds
 * state_pressed, so layerOnTop can lay a press highlight over another drawable.
 */
package com.selverel.libs.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Fills its bounds with baseColor, and with toColor while pressed.
 */
public class ButtonDrawable extends Drawable {
	public int baseColor = 0x00000000;
	public int toColor = 0x8033b5e5;

	boolean pressed = false;
	Paint paint = new Paint();

	/** A LayerDrawable with drawable under a new ButtonDrawable, which lights it up when pressed. */
	public static LayerDrawable layerOnTop(Drawable drawable) {
		return new LayerDrawable(new Drawable[] { drawable, new ButtonDrawable() });
	}

	@Override
	public void draw(Canvas canvas) {
		paint.setColor(pressed ? toColor : baseColor);
		canvas.drawRect(getBounds(), paint);
	}

	@Override
	public boolean isStateful() {
		// Without true the framework never calls onStateChange, and the press color would never
		// show.
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// p ends true if any entry of the state set is state_pressed, whatever else the set holds.
		boolean p = false;
		for(int s : state)
			if(s == android.R.attr.state_pressed)
				p = true;
		// False for an unchanged state tells the framework no redraw is needed.
		if(p == pressed)
			return false;
		pressed = p;
		// Asks for a redraw so draw picks the new color.
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// TRANSLUCENT because both colors may carry alpha and the default baseColor is fully
		// transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
