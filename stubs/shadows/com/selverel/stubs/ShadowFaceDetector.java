package com.selverel.stubs;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's face detector, which Robolectric lacks (its FaceDetector finds
 * nothing). A simple rule on the pixels: each connected region of skin-coloured pixels (near
 * TestSupport.SKIN) at least MIN_SIZE pixels across both ways is a face; the eyes' midpoint lies
 * at the middle of its width a third of the way down it, and the eye distance is 0.6 of its width.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
	static final int SKIN = 0xffe0ac8c;
	/** How far each channel may stray from SKIN (JPEG and RGB_565 shift the colours). */
	static final int TOLERANCE = 40;
	static final int MIN_SIZE = 6;

	@RealObject
	FaceDetector realDetector;

	@Implementation
	protected void __constructor__(int width, int height, int maxFaces) {
	}

	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		boolean[] seen = new boolean[w * h];
		int[] stack = new int[w * h];
		int found = 0;
		for(int start = 0; start < w * h && found < faces.length; start++) {
			if(seen[start] || !isSkin(px[start]))
				continue;
			// Flood fill of the 4-connected region, keeping its bounding box.
			int left = w, top = h, right = -1, bottom = -1;
			int sp = 0;
			stack[sp++] = start;
			seen[start] = true;
			while(sp > 0) {
				int p = stack[--sp];
				int x = p % w, y = p / w;
				left = Math.min(left, x);
				right = Math.max(right, x);
				top = Math.min(top, y);
				bottom = Math.max(bottom, y);
				int[] next = { x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1 };
				for(int q : next)
					if(q >= 0 && !seen[q] && isSkin(px[q])) {
						seen[q] = true;
						stack[sp++] = q;
					}
			}
			int fw = right - left + 1, fh = bottom - top + 1;
			if(fw < MIN_SIZE || fh < MIN_SIZE)
				continue;
			if(faces[found] == null)
				faces[found] = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
						ClassParameter.from(FaceDetector.class, realDetector));
			FaceDetector.Face face = faces[found++];
			ReflectionHelpers.setField(face, "mConfidence", 0.9f);
			ReflectionHelpers.setField(face, "mMidPointX", left + fw / 2.0f);
			ReflectionHelpers.setField(face, "mMidPointY", top + fh / 3.0f);
			ReflectionHelpers.setField(face, "mEyesDist", 0.6f * fw);
		}
		return found;
	}

	static boolean isSkin(int c) {
		return Math.abs(((c >> 16) & 0xff) - ((SKIN >> 16) & 0xff)) <= TOLERANCE
				&& Math.abs(((c >> 8) & 0xff) - ((SKIN >> 8) & 0xff)) <= TOLERANCE
				&& Math.abs((c & 0xff) - (SKIN & 0xff)) <= TOLERANCE;
	}
}
