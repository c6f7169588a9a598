/*
 * Checks the native image routines by building small bitmaps in memory, running one routine and
 * asserting exact pixel values, dark-pixel counts or unchanged regions. It also checks that
 * JNIHelper's loader dialog, dismissed from a worker thread, closes only once the main looper
 * runs. The helpers bmp, band, darkOnRow and assertSameOutside are shared by the pixel tests. Each
 * test builds its own bitmaps, so no state passes between tests.
 */
package com.selverel.mfcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.utils.CPUInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The native library on bitmaps made here, JNIHelper's loader and CPUInfo. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
	/**
	 * Always ARGB_8888 and filled with one colour, so every test starts from known channel values.
	 */
	static Bitmap bmp(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** 80×40 white with a black band at x 30..49. */
	static Bitmap band() {
		Bitmap b = bmp(80, 40, Color.WHITE);
		for(int y = 0; y < 40; y++)
			for(int x = 30; x < 50; x++)
				b.setPixel(x, y, Color.BLACK);
		return b;
	}

	/**
	 * Counts pixels on row y whose red channel is under 128. On the band image this is the band's
	 * width on that row, which is 20 before any change.
	 */
	static int darkOnRow(Bitmap b, int y) {
		int n = 0;
		for(int x = 0; x < b.getWidth(); x++)
			if(Color.red(b.getPixel(x, y)) < 128)
				n++;
		return n;
	}

	/**
	 * Rect.contains leaves out the right and bottom edges, so callers pass a rect one past the
	 * last column and row that may change.
	 */
	static void assertSameOutside(Bitmap a, Bitmap b, Rect r) {
		for(int y = 0; y < a.getHeight(); y++)
			for(int x = 0; x < a.getWidth(); x++)
				if(!r.contains(x, y))
					assertEquals("at " + x + "," + y, a.getPixel(x, y), b.getPixel(x, y));
	}

	@Test
	public void copyAndBrightnessContrast() {
		Bitmap in = bmp(4, 4, 0xff402080), out = bmp(4, 4, Color.BLACK);
		in.setPixel(1, 2, 0x80f00a10);
		Native.copyPixels(in, out);
		assertTrue(out.sameAs(in));
		// Brightness 0 with contrast 128 leaves every pixel as it was, the half-transparent one
		// included.
		Native.BCAdjust(in, out, 0, 128);
		assertTrue(out.sameAs(in));
		// (v-128)*179/128 + 128 + 16, clamped; alpha kept
		Native.BCAdjust(in, in, 16, 179);
		// Worked for red 0x40 = 64: (64-128)*179/128 = -89, then 128 - 89 + 16 = 55. Green 32
		// gives 10 and blue 128 gives 144.
		assertEquals(Color.argb(255, 55, 10, 144), in.getPixel(0, 0));
		// The 0x80f00a10 pixel shows clamping both ways: red 240 reaches 300 and is cut to 255,
		// while green 10 and blue 16 fall below 0 and become 0. Alpha stays 128.
		assertEquals(Color.argb(128, 255, 0, 0), in.getPixel(1, 2));
	}

	@Test
	public void boxBlurAveragesTheEdge() {
		Bitmap b = bmp(8, 4, Color.BLACK);
		for(int y = 0; y < 4; y++)
			for(int x = 4; x < 8; x++)
				b.setPixel(x, y, Color.WHITE);
		// Radius 1 averages three neighbouring columns. At x 3 they are black, black and white,
		// giving 255/3 = 85; at x 4 they are black, white and white, giving 170. Columns two or
		// more from the edge stay 0 or 255.
		Native.boxBlurNative(b, 1);
		assertEquals(0, Color.red(b.getPixel(0, 2)));
		assertEquals(85, Color.red(b.getPixel(3, 2)));
		assertEquals(170, Color.red(b.getPixel(4, 0)));
		assertEquals(255, Color.red(b.getPixel(7, 3)));
	}

	@Test
	public void pushPixelsMovesNearPixelsOnly() {
		// Red rises by 4 per column, so a pixel's red value tells which column it came from.
		Bitmap in = bmp(40, 40, Color.BLACK), out = bmp(40, 40, Color.BLACK);
		for(int y = 0; y < 40; y++)
			for(int x = 0; x < 40; x++)
				in.setPixel(x, y, Color.rgb(4 * x, 0, 0));
		// reach 2*5 = 10 around (20,20): the centre shows what was 5 px to its left
		Native.pushPixels(in, out, 20, 20, 5, 0, 2);
		assertEquals(4 * 15, Color.red(out.getPixel(20, 20)));
		// At (25,22) red is below 100, so that pixel now shows content from left of its own
		// column.
		assertTrue(Color.red(out.getPixel(25, 22)) < 4 * 25);
		// Columns and rows 10..30 are the 10 px reach on each side of (20,20); nothing beyond them
		// may change.
		assertSameOutside(in, out, new Rect(10, 10, 31, 31));
		// Using one bitmap as both input and output must give the same result as writing to a
		// separate output.
		Native.pushPixels(in, in, 20, 20, 5, 0, 2);
		assertTrue(in.sameAs(out));
	}

	@Test
	public void reduceWeightNarrowsInsideTheRectangle() {
		Bitmap b = band(), before = band();
		Rect r = new Rect(10, 5, 70, 35);
		// reduceWeight takes left, top, width and height, while noseJobNative below takes right
		// and bottom instead, so each call passes the same Rect differently.
		Native.reduceWeight(b, r.left, r.top, r.width(), r.height(), -8);
		// on the middle row x 35..45 now show the band (x 45 moves 8*sin(pi/6) = 4 px)
		assertEquals(11, darkOnRow(b, 20));
		// Row 5 is the rectangle's top row, and its band keeps all 20 dark pixels, so the change
		// fades to nothing at that edge.
		assertEquals(20, darkOnRow(b, 5));
		assertSameOutside(before, b, r);
	}

	@Test
	public void noseJobNarrowsInsideTheRectangle() {
		Bitmap b = band(), before = band();
		Rect r = new Rect(10, 5, 70, 35);
		Native.noseJobNative(b, r.left, r.top, r.right, r.bottom, 0.6f);
		// the band's edges at 1/3 of the half width go to 1/3*(1 - 0.6 + 0.6/3) = 0.2 of it
		assertEquals(12, darkOnRow(b, 20));
		assertEquals(20, darkOnRow(b, 5));
		assertSameOutside(before, b, r);
	}

	@Test
	public void redEyeLowersRedInTheCircleOnly() {
		Bitmap b = bmp(40, 40, Color.rgb(200, 40, 40));
		b.setPixel(21, 20, TestSupport.SKIN);
		Native.redEyeReduce(b, 20, 20, 5, 128);
		// halfway from 200 toward the mean of green and blue (40)
		assertEquals(Color.rgb(120, 40, 40), b.getPixel(20, 24));
		// The skin pixel lies inside the circle yet keeps its colour, so the routine does not
		// lower red on every pixel within the radius.
		assertEquals(TestSupport.SKIN, b.getPixel(21, 20));
		// (24,24) is about 5.66 px from the centre, just outside radius 5, so it stays as it was.
		assertEquals(Color.rgb(200, 40, 40), b.getPixel(24, 24));
	}

	@Test
	public void filters() {
		assertEquals(7, Native.getFiltersCount());
		Bitmap in = bmp(9, 9, Color.rgb(150, 100, 60)), out = bmp(9, 9, Color.BLACK);
		int[] c = new int[7];
		for(int i = 0; i < 7; i++) {
			Native.doFilter(in, out, i);
			c[i] = out.getPixel(0, 0);
			// Filters 0 and 6 keep the centre pixel, but filter 6 darkens the corner (checked
			// below), so its effect differs between centre and corner.
			if(i == 0 || i == 6)
				assertEquals(in.getPixel(4, 4), out.getPixel(4, 4));
		}
		int r = 150, g = 100, b = 60;
		// Expected results on the corner of a flat (150,100,60) image: 0 unchanged, 1 grey, 2 a
		// changed colour that keeps red > green > blue, 3 more red and less blue, 4 the reverse, 5
		// a wider red-to-blue spread, and 6 darker in all channels.
		assertEquals(in.getPixel(0, 0), c[0]);
		assertTrue(Color.red(c[1]) == Color.green(c[1]) && Color.green(c[1]) == Color.blue(c[1]));
		assertTrue(Color.red(c[2]) > Color.green(c[2]) && Color.green(c[2]) > Color.blue(c[2]) && c[2] != c[0]);
		assertTrue(Color.red(c[3]) > r && Color.blue(c[3]) < b);
		assertTrue(Color.red(c[4]) < r && Color.blue(c[4]) > b);
		assertTrue(Color.red(c[5]) - Color.blue(c[5]) > r - b);
		assertTrue(Color.red(c[6]) < r && Color.green(c[6]) < g && Color.blue(c[6]) < b);
	}

	@Test
	public void architectureIsKnownHere() {
		assertNotNull(CPUInfo.getArchitecture());
	}

	@Test
	public void loaderDismissFromAWorkerIsPosted() throws InterruptedException {
		JNIHelper helper = JNIHelper.init(Robolectric.buildActivity(Activity.class).setup().get());
		// loaderShow opens a dialog that ShadowDialog records as the latest one.
		helper.loaderShow();
		Dialog loader = ShadowDialog.getLatestDialog();
		assertTrue(loader.isShowing());
		// After join the dialog is still showing, so loaderDismiss called off the main thread
		// posts the dismiss to the main looper rather than doing it in place.
		Thread t = new Thread(helper::loaderDismiss);
		t.start();
		t.join();
		assertTrue(loader.isShowing());
		// Running the queued main-looper work carries out the posted dismiss.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loader.isShowing());
	}
}
