package com.selverel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.utils.events.TouchEvent;

/**
 * Draws a content drawable through a transform matrix (content to view coordinates) that the user
 * moves with one finger and zooms with two.
 */
public class ScrollZoomView extends View {
	public interface OnMatrixChangedListener {
		void onMatrixChanged(ScrollZoomView view, Matrix matrix);
	}

	public interface OnTouchEventListener {
		TouchEventPass onTouchEvent(ScrollZoomView view, TouchEvent event);
	}

	/** A touch listener's answer: handled keeps the view from scrolling and zooming on that event. */
	public static class TouchEventPass {
		public boolean handled;

		public void reset() {
			handled = false;
		}
	}

	/**
	 * How new content is placed: 3 fits it inside the view, centred; any other value shows it at
	 * its own size at the top left.
	 */
	public int autoFitMethod = 0;

	Drawable drawable;
	Matrix matrix = new Matrix();
	Matrix inverse = new Matrix();
	/** The rectangle last shown by showRect, kept filling the view when its size changes. */
	RectF fitRect;
	OnMatrixChangedListener matrixListener;
	OnTouchEventListener touchListener;
	TouchEvent touchEvent = new TouchEvent();
	/** Centre and spread of the fingers at the last event, in view coordinates. */
	float lastX, lastY, lastSpan;

	public ScrollZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows new content, placed as autoFitMethod says. */
	public void setDrawable(Drawable d) {
		changeDrawable(d);
		fitRect = null;
		if(d != null && autoFitMethod == 3)
			showRect(new RectF(0, 0, getContentWidth(), getContentHeight()));
		else {
			matrix.reset();
			matrixUpdated();
		}
	}

	/** Shows other content, keeping the matrix. */
	void changeDrawable(Drawable d) {
		if(drawable != null)
			drawable.setCallback(null);
		drawable = d;
		if(d != null) {
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d.setCallback(this);
		}
		invalidate();
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public int getContentWidth() {
		return drawable == null ? 0 : drawable.getIntrinsicWidth();
	}

	public int getContentHeight() {
		return drawable == null ? 0 : drawable.getIntrinsicHeight();
	}

	/** Zooms and scrolls so that rect, in content coordinates, fills the view, centred. */
	public void showRect(RectF rect) {
		fitRect = new RectF(rect);
		if(getWidth() == 0 || getHeight() == 0)
			return;
		matrix.setRectToRect(rect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrixUpdated();
	}

	/** Takes matrix without telling the OnMatrixChangedListener. */
	public void setInnerTransformMatrix(Matrix m) {
		fitRect = null;
		matrix.set(m);
		matrixUpdated();
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener l) {
		matrixListener = l;
	}

	public void setOnTouchEventListener(OnTouchEventListener l) {
		touchListener = l;
	}

	void matrixUpdated() {
		matrix.invert(inverse);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(fitRect != null)
			showRect(fitRect);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(drawable == null)
			return;
		canvas.save();
		canvas.concat(matrix);
		drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		touchEvent.setMatrix(inverse);
		touchEvent.onTouchEvent(e);
		if(touchListener != null && touchListener.onTouchEvent(this, touchEvent).handled)
			return true;

		int action = e.getActionMasked();
		// a finger going up no longer counts
		int skip = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
		int n = 0;
		float x = 0, y = 0, span = 0;
		for(int i = 0; i < e.getPointerCount(); i++) {
			if(i != skip) {
				x += e.getX(i);
				y += e.getY(i);
				n++;
			}
		}
		x /= n;
		y /= n;
		for(int i = 0; i < e.getPointerCount(); i++) {
			if(i != skip)
				span += (float)Math.hypot(e.getX(i) - x, e.getY(i) - y);
		}
		span /= n;

		if(action == MotionEvent.ACTION_MOVE) {
			fitRect = null;
			matrix.postTranslate(x - lastX, y - lastY);
			if(n >= 2 && lastSpan > 0)
				matrix.postScale(span / lastSpan, span / lastSpan, x, y);
			matrixUpdated();
			if(matrixListener != null)
				matrixListener.onMatrixChanged(this, matrix);
		}
		lastX = x;
		lastY = y;
		lastSpan = span;
		return true;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == drawable || super.verifyDrawable(who);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// the content's bounds are in content coordinates, not the view's
		if(who == drawable)
			invalidate();
		else
			super.invalidateDrawable(who);
	}
}
