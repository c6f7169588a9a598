/*
 * Draws a list of rectangular hit boxes as translucent highlights and turns taps on them into
 * OnClickListener calls carrying the box index. ScrollZoomView passes touches in; each Box runs a
 * tap check: down inside, little movement, then up. Animation is frame-driven: a runnable
 * scheduled about 16 ms ahead sets updateAll, so the next draw advances every box's alpha once.
 * Draw keeps scheduling frames while any box animates. Each draw also arms a staggered glow sweep
 * five seconds ahead, and because that sweep causes more draws, it repeats while the drawable is
 * shown.
 */
package com.selverel.mfcamera;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.Timer;
import com.selverel.widgets.ScrollZoomView;

import java.util.ArrayList;

public class ClickableDrawable extends Drawable implements ScrollZoomView.OnTouchEventListener {	
	private static final String TAG = "ClickableDrawable";

	/**
	 * Ensures that only one delayed glow runnable is pending at a time.
	 */
	boolean willGlowSoon = false;
	ArrayList<Box> boxes = new ArrayList<Box>();
	int width = -1, height = -1;
	TouchEvent touchEvent = new TouchEvent();
	/**
	 * waitingInvalidate stops duplicate frame runnables; updateAll lets box animation advance only
	 * on scheduled frames, not on every draw.
	 */
	boolean waitingInvalidate = false;
	boolean updateAll = false;
	Runnable invalidateRunner = new Runnable() {
		public void run() {
			waitingInvalidate = false; 
			updateAll = true;
			invalidateSelf();
		}
	};
	Paint paint = new Paint();
	public void glow() {
		double percent;
		// Each box waits 4 * centerX / width seconds, e.g. center 250 in width 1000 waits 1 s, so
		// the glow sweeps left to right; setIntrinsic must have set width.
		for (int i=0; i<boxes.size(); i++){
			percent = boxes.get(i).rect.centerX() / (double) width;
			boxes.get(i).glow(4*percent);
		}
		postInvalidate();
	}
	
	/**
	 * The delay is relative and is turned into an uptime for scheduleSelf; calls made while a glow
	 * is pending are ignored, so repeated draws don't push it back.
	 */
	public void glow(long delay) {
		if (!willGlowSoon) {
			delay += SystemClock.uptimeMillis();
			willGlowSoon = true;
			scheduleSelf(new Runnable() {
				@Override
				public void run() {
					willGlowSoon = false;
					glow();
				}
			}, delay);
		}
	}
	
	public interface OnClickListener {
		public abstract void onClick(ClickableDrawable drawable, int index);
	}
	
	OnClickListener onClickl;
	public void setOnClickListener(OnClickListener l) {
		onClickl = l;
	}
	
	public void addBox(RectF rect) {
		// The box index is its list position at insertion, which onClick later reports.
		Box box = new Box(this, boxes.size());
		box.rect.set(rect);
		
		boxes.add(box);
	}
	
	@Override
	public void draw(Canvas canvas) {
		boolean updating = false;
		for (int i=0; i<boxes.size(); i++) {
			Box box = boxes.get(i);
			if (updateAll)
				box.update();
			box.draw(canvas);
			if (box.isUpdating())
				updating = true;
		}
		updateAll = false;
		
		if (updating)
			postInvalidate();
		
		// Only arms a glow if none is pending, so this yields one sweep per five seconds, not one
		// per frame.
		glow(5000);
	}

	public void postInvalidate() {
		if (!waitingInvalidate) {
			// Drops any stale runner before scheduling the next frame.
			unscheduleSelf(invalidateRunner);
			waitingInvalidate = true;
			// One frame at 60 fps, rounded to 17 ms.
			long next = Math.round(16.66666666666666);
			next += SystemClock.uptimeMillis();
			scheduleSelf(invalidateRunner, next);
		}
	}
	
	public boolean isUpdating() {
		for (int i=0; i<boxes.size(); i++) {
			Box box = boxes.get(i);
			if (box.isUpdating())
				return true;
		}
		return false;
		
	}
	
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	public void setMatrix(Matrix mat) {
		// Boxes read their touch points from touchEvent, which holds this matrix.
		touchEvent.setMatrix(mat);
	}

	/**
	 * The width also scales the glow stagger; it stays at -1 until this is called.
	 */
	public void setIntrinsic(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return width;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	Vector2D curTouch = new Vector2D();
	ScrollZoomView.TouchEventPass pass = new ScrollZoomView.TouchEventPass();
	@Override
	public ScrollZoomView.TouchEventPass onTouchEvent(ScrollZoomView view, TouchEvent event) {
		touchEvent.onTouchEvent(event);
		pass.reset();
		touchEvent.getPoint(0, curTouch);
		// Only a box that receives a down inside itself returns true, which ends the loop; either
		// way a frame is requested so highlights respond, and the same reused pass object is
		// returned.
		for (int i=0; i<boxes.size(); i++) {
			Box box = boxes.get(i);
			boolean ok = box.onTouch(view, touchEvent);
			if (ok) {
				postInvalidate();
				return pass;
			}
		}

		postInvalidate();
		
		return pass;
	}
	
	static class Box {
		RectF rect = new RectF();
		double alpha = 0;
		boolean touched = false;
		/**
		 * Tap tolerance in pixels: 0.3 times DeviceInfo.ppc().
		 */
		float touchThresPixels = (float) (0.3 * DeviceInfo.ppc());
		Vector2D startTouch = new Vector2D();
		Vector2D curTouch = new Vector2D();
		Timer timer = new Timer();
		Timer glowTimer = new Timer();
		/**
		 * Seconds a box stays in GLOW_WAITING before rising.
		 */
		double glowStartTime = 1;
		int glowState;
		static double MAX_ALPHA = .3;
		static double ALPHA_SPEED = .5;
		public ClickableDrawable parent;
		public int index = 0;
		
		static final int GLOW_NONE = 0;
		static final int GLOW_WAITING = 1;
		static final int GLOW_UP = 2;
		static final int GLOW_DOWN = 3;
		
		static Paint paint = new Paint();
		
		public Box(ClickableDrawable p, int i) {
			parent = p;
			index = i;
		}
		
		public boolean contains(float x, float y) {
			return rect.contains(x, y);
		}
		
		public boolean contains(MotionEvent event) {
			return contains(event.getX(), event.getY());
		}
		
		public boolean contains(TouchEvent event) {
			return contains(event.getX(0), event.getY(0));
		}
		
		public boolean contains(MotionEvent event, int index) {
			return contains(event.getX(index), event.getY(index));
		}
		
		/**
		 * A second finger cancels the tap. Distances are squared: with a 30 px tolerance,
		 * touchThres is 900, so a move of (20, 25) gives 1025 and cancels.
		 */
		public boolean onTouch(View v, TouchEvent event) {
			if (event.getPointerCount() >= 2)
				touched = false;
			
			if (event.getLastAction() == MotionEvent.ACTION_DOWN && contains(event)) {
				Log.d(TAG, "set startTouch");
				startTouch.set(event.getOriginalX(0), event.getOriginalY(0));
				touched = true;
				return true;
			} else if (touched) {
				double touchThres = touchThresPixels*touchThresPixels;
				if (event.getLastAction() == MotionEvent.ACTION_MOVE) {
					event.getPoint(0, curTouch);
					// The value from getPoint is overwritten by the original coordinates, so the
					// distance uses the same space as startTouch.
					curTouch.set(event.getOriginalX(0), event.getOriginalY(0));
					double d = curTouch.dis2(startTouch);
					Log.d(TAG, "distance = "+d);
					if (d >= touchThres) {
						touched = false;
						Log.d(TAG, "touched = false by moved to far "+d+" > "+touchThres);
					}
				}
				
				if (event.getLastAction() == MotionEvent.ACTION_UP) {
					event.getPoint(0, curTouch);
					curTouch.set(event.getOriginalX(0), event.getOriginalY(0));
					
					if (curTouch.dis2(startTouch) >= touchThres) {
						touched = false;
						Log.d(TAG, "ACTION_UP");
					}						
					
					if (touched) {
						performClick();
					}
					// Cleared after every up, so the next gesture starts fresh.
					touched = false;
					return false;
				}				
			}
			return false;
		}
		
		public void performClick() {
			if (parent != null && parent.onClickl != null)
				parent.onClickl.onClick(parent, index);
		}
		
		public void draw(Canvas canvas) {
			if (alpha < 0.05)
				return;
			paint.setColor(0xff4455ff);
			paint.setAlpha((int) Math.round(alpha * 255));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rect, paint);
			// The outline alpha is scaled by 1/MAX_ALPHA: at alpha 0.15 the fill is 38 and the
			// outline 128, so the outline is opaque when the fill peaks.
			paint.setAlpha((int) Math.round(alpha * 255/MAX_ALPHA));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(DeviceInfo.dpToPixels(2));
			canvas.drawRect(rect, paint);
		}
		
		public boolean isUpdating() {
			// Stays true until a box has fully faded and ended its glow; a touched box counts
			// until it reaches MAX_ALPHA.
			return glowState != GLOW_NONE || (alpha > 0) || (touched && alpha != MAX_ALPHA);
		}
		
		public void update() {
			// Steps shorter than 5 ms are skipped without restarting the timer, so the time builds
			// up until the next step.
			double dt = timer.seconds();
			if (dt < 0.005)
				return;
			else
				timer.start();
			
			// A touch overrides any glow in progress.
			if (touched)
				glowState = GLOW_NONE;
			
			if (glowState == GLOW_NONE) {
				if (touched) {
					// A touch jumps to 80% (0.24), then rises 0.5 per second, e.g. dt 0.016 gives
					// 0.248, and the clamp below stops it at 0.3.
					if (alpha < MAX_ALPHA * 0.8)
						alpha = MAX_ALPHA * 0.8;
					alpha += ALPHA_SPEED * dt;
				} else {
					alpha -= ALPHA_SPEED * dt;
				}
			} else if (glowState == GLOW_UP) {
				// The glow rises to 0.3 in about 0.6 s, then falls back to 0 and returns to
				// GLOW_NONE.
				alpha += ALPHA_SPEED * dt;
				if (alpha >= MAX_ALPHA)
					glowState = GLOW_DOWN;
			} else if (glowState == GLOW_DOWN) {
				alpha -= ALPHA_SPEED * dt;
				if (alpha <= 0)
					glowState = GLOW_NONE;
			} else if (glowState == GLOW_WAITING) {
				if (glowTimer.seconds() > glowStartTime)
					glowState = GLOW_UP;
			}
				
			if (alpha < 0)
				alpha = 0;
			if (alpha > MAX_ALPHA)
				alpha = MAX_ALPHA;
		}

		/**
		 * d is the wait in seconds, timed by glowTimer from this call.
		 */
		public void glow(double d) {
			glowStartTime = d;
			glowTimer.start();
			glowState = GLOW_WAITING;
		}
	}
}
