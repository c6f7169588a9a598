package com.selverel.mfcamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: photos with skin-coloured faces on a dark ground, which the face detector
 * stand-in finds, and a main looper run until background work is over.
 */
public class TestSupport {
	public static final int SKIN = 0xffe0ac8c;
	public static final int GROUND = 0xff202830;

	/**
	 * Writes a JPEG of width×height with a skin-coloured oval per {left, top, size}; one of 40 px
	 * or more has red eyes and a dark mouth.
	 */
	public static File photo(File file, int width, int height, int[]... faces) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(GROUND);
		Paint paint = new Paint();
		paint.setColor(SKIN);
		Paint eye = new Paint();
		eye.setColor(0xffc02020);
		Paint mouth = new Paint();
		mouth.setColor(0xff602020);
		for(int[] f : faces) {
			float x = f[0], y = f[1], s = f[2];
			canvas.drawOval(x, y, x + s, y + s, paint);
			if(s < 40)
				continue;
			canvas.drawCircle(x + s * 0.3f, y + s * 0.4f, s * 0.06f, eye);
			canvas.drawCircle(x + s * 0.7f, y + s * 0.4f, s * 0.06f, eye);
			canvas.drawRect(x + s * 0.3f, y + s * 0.72f, x + s * 0.7f, y + s * 0.78f, mouth);
		}
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** Runs the main looper until cond holds; fails after 60 s. */
	public static void idleUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 60000;
		while(!cond.getAsBoolean()) {
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); } catch (InterruptedException e) {}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** EnhanceActivity started with intent, its main looper run until no load is running. */
	public static EnhanceActivity launch(Intent intent) {
		EnhanceActivity a = Robolectric.buildActivity(EnhanceActivity.class, intent).setup().get();
		settle(a);
		return a;
	}

	/** Runs the main looper until no picture is loading and no repaint is running. */
	public static void settle(final EnhanceActivity a) {
		idleUntil(() -> !loading() && !a.faceProcessQueue.isRunning() && !a.bitmapLock.isLocked());
	}

	static boolean loading() {
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(t.isAlive() && t.getName().equals("onImageSelected"))
				return true;
		return false;
	}

	/** EnhanceActivity viewing the photo, as a gallery's VIEW intent starts it. */
	public static EnhanceActivity launch(File photo) {
		return launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
	}
}
