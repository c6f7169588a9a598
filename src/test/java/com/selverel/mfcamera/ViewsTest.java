/*
 * Drives the custom widgets without a real screen. Each view is set as the activity's content,
 * measured and laid out at a fixed size, then fed synthetic MotionEvents. The tests read back
 * listener calls, matrices and the content coordinates a touch listener receives. They cover
 * SeekBarEx value mapping, BarMenu taps and selection level, and ScrollZoomView fitting and
 * one-finger dragging. They also cover TouchEvent mapping and copying, and BitmapView refitting,
 * showRect and frozen display.
 */
package com.selverel.mfcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.libs.widget.BarMenu;
import com.selverel.libs.widget.SeekBarEx;
import com.selverel.widgets.BitmapView;
import com.selverel.widgets.ScrollZoomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Collects listener calls during a test, which then compares them as one string.
	 */
	ArrayList<String> calls = new ArrayList<String>();

	<T extends View> T place(T v, int w, int h) {
		activity.setContentView(v, new FrameLayout.LayoutParams(w, h));
		// Measuring and laying out by hand gives the view its size at once, so touch coordinates
		// hold without waiting for a layout pass.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		return v;
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; the event is recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Where the view's point (x, y) is in its content, as its touch listener sees it. */
	static float[] contentAt(ScrollZoomView v, float x, float y) {
		float[] p = new float[2];
		// Replaces any touch listener set earlier and reports the event as handled.
		v.setOnTouchEventListener((view, e) -> {
			p[0] = e.getX(0);
			p[1] = e.getY(0);
			ScrollZoomView.TouchEventPass pass = new ScrollZoomView.TouchEventPass();
			pass.handled = true;
			return pass;
		});
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		return p;
	}

	static void assertAt(float x, float y, float[] p) {
		assertEquals(x, p[0], 0.01);
		assertEquals(y, p[1], 0.01);
	}

	@Test
	public void sliderValueFromCodeAndUser() {
		SeekBarEx seek = place(new SeekBarEx(activity, null), 200, 40);
		seek.setPadding(0, 0, 0, 0);
		seek.setValueRange(-1, 3);
		seek.setDelegate(new SeekBarEx.OnSeekBarExChangeListener() {
			public void onSeekChanged(SeekBarEx s, double value, boolean fromUser) { calls.add(Math.round(value * 10) + " " + fromUser); }
			public void onStartTrackingTouch(SeekBarEx s) { calls.add("start"); }
			public void onStopTrackingTouch(SeekBarEx s) { calls.add("stop"); }
		});
		// Progress 25 gives value 0, a quarter of the way from -1 to 3, and it is reported with
		// fromUser false.
		seek.setProgress(25);
		assertEquals(0, seek.getValue(), 1e-9);
		// With no padding, x 150 on a 200 px bar is 3/4 of the way along, so the value is -1 +
		// 0.75 × 4 = 2, logged as 20.
		touch(seek, MotionEvent.ACTION_DOWN, 150, 20);
		touch(seek, MotionEvent.ACTION_UP, 150, 20);
		assertEquals("[0 false, start, 20 true, stop]", calls.toString());
	}

	@Test
	public void barTapReachesDelegateAndSelectionSetsLevel() {
		BarMenu bar = new BarMenu(activity, null);
		bar.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
		bar.addItem(R.drawable.bar_camera, "Camera", "camera");
		bar.addItem(R.drawable.bar_save, "Save", "save");
		bar.rowReady();
		bar.delegate = (menu, button, id) -> calls.add(id + " " + (button == menu.getChildAt(1)));
		place(bar, 200, 60);
		// x 150 lands on the second item, Save, whose child index is 1.
		touch(bar, MotionEvent.ACTION_DOWN, 150, 30);
		touch(bar, MotionEvent.ACTION_UP, 150, 30);
		// Posted main-looper work is run before the calls are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[save true]", calls.toString());
		bar.setSelectedItem(3);
		// setSelectedItem passes the index to the background drawable as its level.
		assertEquals(3, bar.getBackground().getLevel());
	}

	@Test
	public void scrollZoomViewFitsAndFollowsOneFinger() {
		ScrollZoomView view = place(new ScrollZoomView(activity, null), 400, 400);
		ShapeDrawable content = new ShapeDrawable();
		content.setIntrinsicWidth(200);
		content.setIntrinsicHeight(100);
		view.autoFitMethod = 3;
		// With autoFitMethod 3, the 200×100 content fits the 400 px width at scale 2. View point
		// (200,200) then maps to ((200-0)/2, (200-100)/2) = (100,50).
		view.setDrawable(content);
		// scaled by 2, centred: content (0, 0) at (0, 100)
		assertAt(100, 50, contentAt(view, 200, 200));

		ArrayList<Matrix> told = new ArrayList<Matrix>();
		view.setOnMatrixChangedListener((v, m) -> told.add(new Matrix(m)));
		// Unlike contentAt's handled pass, this listener returns a reset pass, and with it the
		// view drags the content.
		view.setOnTouchEventListener((v, e) -> {
			calls.add(e.getLastAction() + " " + e.getX(0) + "," + e.getY(0));
			ScrollZoomView.TouchEventPass pass = new ScrollZoomView.TouchEventPass();
			pass.reset();
			return pass;
		});
		touch(view, MotionEvent.ACTION_DOWN, 200, 200);
		touch(view, MotionEvent.ACTION_MOVE, 230, 220);
		touch(view, MotionEvent.ACTION_UP, 230, 220);
		// The move reports (230,220) through the old matrix: ((230-0)/2, (220-100)/2) = (115,60).
		// The up uses the new one: ((230-30)/2, (220-120)/2) = (100,50). Actions 0, 2 and 1 are
		// down, move and up.
		assertEquals("[0 100.0,50.0, 2 115.0,60.0, 1 100.0,50.0]", calls.toString());
		assertEquals(1, told.size());
		float[] m = new float[9];
		told.get(0).getValues(m);
		// The 30,20 finger move adds to the translation, 0 + 30 and 100 + 20, at scale 2, and the
		// listener hears of it once.
		assertEquals("[2.0, 0.0, 30.0, 0.0, 2.0, 120.0]", Arrays.toString(Arrays.copyOf(m, 6)));
		// (50-30)/2 = 10 and (140-120)/2 = 10.
		assertAt(10, 10, contentAt(view, 50, 140));

		Matrix other = new Matrix();
		other.setTranslate(-50, 0);
		view.setInnerTransformMatrix(other);
		// Setting the inner matrix from code does not notify the matrix listener.
		assertEquals(1, told.size());
		// The new matrix replaces the fitted one, scale included: content x 60 - 50 = 10.
		assertAt(60, 0, contentAt(view, 10, 0));
	}

	@Test
	public void touchEventMapsThroughItsMatrixAndCopies() {
		TouchEvent e = new TouchEvent();
		MotionEvent m = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0);
		e.onTouchEvent(m);
		Matrix mat = new Matrix();
		mat.setScale(2, 3);
		mat.postTranslate(1, 1);
		e.setMatrix(mat);
		TouchEvent copy = new TouchEvent();
		copy.onTouchEvent(e);
		// The copy keeps action 2 (move), one pointer and the raw (10,20), and maps that point
		// through the matrix: 10×2+1 = 21 and 20×3+1 = 61.
		assertEquals("2 1 10.0,20.0 21.0,61.0", copy.getLastAction() + " " + copy.getPointerCount() + " "
				+ copy.getOriginalX(0) + "," + copy.getOriginalY(0) + " " + copy.getX(0) + "," + copy.getY(0));
	}

	@Test
	public void bitmapViewKeepsOrRefitsAndShowsRect() {
		BitmapView view = place(new BitmapView(activity, null), 400, 400);
		view.autoFitMethod = 3;
		Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		view.setBitmap(bmp);
		Matrix zoom = new Matrix();
		zoom.setScale(4, 4);
		view.setInnerTransformMatrix(zoom);
		// changeBitmap with a bitmap of the same size keeps the 4× matrix, so view (40,40) is
		// content (10,10).
		view.changeBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		assertAt(10, 10, contentAt(view, 40, 40));
		// setBitmap refits to scale 2, centred, so (200,200) is again (100,50).
		view.setBitmap(bmp);
		assertAt(100, 50, contentAt(view, 200, 200));
		// 40 × 10 = 400 fills the width, and the height 20 × 10 = 200, centred, leaves 100 px
		// above. View y 200 is then content 10 + (200-100)/10 = 20, and y 300 is 30.
		view.showRect(new RectF(20, 10, 60, 30));
		// 40x20 scaled by 10 fills the width, centred
		assertAt(20, 20, contentAt(view, 0, 200));
		assertAt(60, 30, contentAt(view, 400, 300));

		// a frozen display shows the bitmap as it was until changeBitmap
		view.freezeDisplay();
		bmp.eraseColor(Color.BLUE);
		// This second freezeDisplay call comes after the erase, yet red stays on screen, so it
		// does not take a new picture of the bitmap.
		view.freezeDisplay();
		assertEquals(Color.RED, centre(view));
		view.changeBitmap(bmp);
		assertEquals(Color.BLUE, centre(view));
	}

	static int centre(View v) {
		// Draws the view into an offscreen bitmap of its own size and returns the middle pixel.
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		return shot.getPixel(v.getWidth() / 2, v.getHeight() / 2);
	}
}
