package com.selverel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.selverel.math.MFRect;

/**
 * Finds the faces in a bitmap with Android's FaceDetector.
 */
public class FaceDetectorUtils {
	static final int MAX_FACES = 16;

	/** The eyes lie this far in from each side of the face box (FacePic's eyeSideBuffer). */
	static final float EYE_SIDE = 0.2f;
	/** The eyes lie this far down the face box (FacePic). */
	static final float EYE_DOWN = 0.33f;

	/**
	 * The boxes of the faces in the bitmap's pixels, or null when there are none. Each box is
	 * square, placed so that the eyes fall 20% and 80% across and 33% down it, and cut to the
	 * bitmap.
	 */
	public static MFRect[] findAllFaces(Bitmap bitmap) {
		// FaceDetector takes only RGB_565 bitmaps of even width.
		int w = bitmap.getWidth() & ~1;
		int h = bitmap.getHeight();
		Bitmap rgb = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		new Canvas(rgb).drawBitmap(bitmap, 0, 0, null);

		FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
		int n = new FaceDetector(w, h, MAX_FACES).findFaces(rgb, found);
		rgb.recycle();
		if(n == 0)
			return null;

		MFRect[] boxes = new MFRect[n];
		PointF mid = new PointF();
		for(int i = 0; i < n; i++) {
			found[i].getMidPoint(mid);
			float size = found[i].eyesDistance() / (1.0f - 2 * EYE_SIDE);
			MFRect box = new MFRect();
			box.x = mid.x - size / 2;
			box.y = mid.y - size * EYE_DOWN;
			box.width = size;
			box.height = size;
			if(box.x < 0) {
				box.width += box.x;
				box.x = 0;
			}
			if(box.y < 0) {
				box.height += box.y;
				box.y = 0;
			}
			if(box.right() > bitmap.getWidth())
				box.width = bitmap.getWidth() - box.x;
			if(box.bottom() > bitmap.getHeight())
				box.height = bitmap.getHeight() - box.y;
			boxes[i] = box;
		}
		return boxes;
	}
}
