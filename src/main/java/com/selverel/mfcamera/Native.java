package com.selverel.mfcamera;

import android.graphics.Bitmap;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;

public class Native {
	static {
		// Loading this class loads the library and runs nativeInit, so any native method can be
		// called once Native is first touched.
		init();
	}

	/**
	 * Load the Selverel native library.
	 */
	public static void init() {
		JNIHelper.smartLoadLibrary("selverel");
		nativeInit();
	}

	public static native void nativeInit();
	public static native void BCAdjust(Bitmap imgIn, Bitmap imgOut, int brightness, int contrast);
	public static native int getFiltersCount();
	public static native void doFilterNative(Bitmap imgIn, Bitmap imgOut, int index);
	public static native void boxBlurNative(Bitmap img, int radius);
	public static native void copyPixels(Bitmap inImage, Bitmap outImage);
	public static native void pushPixels(Bitmap inImage, Bitmap outImage, int pushx, int pushy,  float slidex, float slidey, float spread);
	public static native void reduceWeight(Bitmap bmp, int posX, int posY, int sizeX, int sizeY, int fullness);
	public static native void redEyeReduce(Bitmap bmp,int x, int y, int radius, int amount);
	public static native void noseJobNative(Bitmap bmp,int left, int top, int right, int bottom, float str);


	
	
	public static void doFilter(Bitmap original, Bitmap out, int index) {
		doFilterNative(original, out, index);
	}

	/**
	 * Broadens and smoothens the smile in the given Bitmap.
	 * @param source The Bitmap where the smile is
	 * @param destination Save the output here
	 * @param faceBox Original model-rect of found face
	 * @param disRad
	 * @param alpha Strength ranges from -1 to 1, and governs the degree of correction;
	 * negative correction attempts to remove the smile, postive attempts to widen and smoothen it.
	 */
	public static void smileCorrect(Bitmap source, Bitmap destination, MFRect faceBox, float disRad, float alpha) {
		Vector2D txtScaleMouth = new Vector2D();
		Vector2D mouthSlide = new Vector2D();

		// modelrect of original found face
		float mouthOffset = .85f; // how far down the face to start pushing
		float mouthInset = .2f; // how far from horizontal face edge to start inset
		// The horizontal slide uses |alpha|, while the vertical slide follows alpha's sign. For a
		// 200×200 face at alpha 0.5, the slide is (-50, -40).
		mouthSlide.x = -faceBox.width * 0.5f * Math.abs(alpha);
		mouthSlide.y = -faceBox.height * 0.2f * 2.0f * alpha;
		
		// Near-zero strength is a plain copy of the source.
		if(Math.abs(alpha) < 0.01)
			copyPixels(source, destination);
		else {
			// The first push is at the left mouth corner: 20% in from the face's left edge and 85%
			// down.
			txtScaleMouth.x = faceBox.x + faceBox.width * mouthInset;
			txtScaleMouth.y = faceBox.y + faceBox.height * mouthOffset;
			pushPixels(source, destination, (int)txtScaleMouth.x,
					(int)txtScaleMouth.y, mouthSlide.x, mouthSlide.y, disRad);
			
			// The mirrored push at 80% width reads destination, so both pushes accumulate.
			txtScaleMouth.x = faceBox.x + faceBox.width * (1.0f - mouthInset);
			mouthSlide.x = -mouthSlide.x;
			pushPixels(destination, destination,
					(int)txtScaleMouth.x, (int)txtScaleMouth.y, mouthSlide.x, mouthSlide.y, disRad);
		}		
	}
	
	/**
	 * focus on the nose hole and sligtly larger then the nose area and reduce
	 * weight by "amount"
	 * <p>
	 * 
	 * @param source 
	 * @param destination Save the output here
	 * @param faceBox Original model-rect of found face
	 * @param disRad
	 * @param alpha Strength ranges from -1 to 1, and governs the degree of correction;
	 */
	
	public static void noseJob(Bitmap source, Bitmap destination, MFRect faceBox, float disRad, float alpha) {
		Vector2D noseIH = new Vector2D();
		Vector2D txtScaleNose = new Vector2D();
		
		float noseInset = .25f; 
		txtScaleNose.x = faceBox.width * 0.9f * Math.abs(alpha);
		txtScaleNose.y = 0f;
		
		// noseJobNative works in place, so destination must first hold the source pixels.
		copyPixels(source, destination);			
		noseIH.x = faceBox.x + faceBox.width * noseInset;
		noseIH.y = faceBox.y + faceBox.height * 0.53f;
		
		MFRect target = new MFRect();
		target.x = noseIH.x;
		target.y = faceBox.y + faceBox.height *0.3f;
		target.width = faceBox.width * (1.0f - 2.0f * noseInset);
		target.height = faceBox.height * 0.4f;

		// For a 200×200 face at (100,100), the region spans x 150..250 and y 160..240. The
		// strength passed is alpha×0.6, so alpha 1 becomes 0.6.
		noseJobNative(destination,(int)target.x,(int)target.y, (int)(target.x + target.width),(int)(target.y + target.height), alpha * 0.6f);
	}
	
	public static void reduceWeight(Bitmap b, MFRect m, int fullness) {
		// The casts truncate the rectangle's coordinates toward zero.
		reduceWeight(b, (int) m.x, (int) m.y, (int) m.width, (int) m.height, fullness);
	}

	public static class FilteredBitmapLoader extends ReloadableBitmapDrawable.BitmapLoader {
		Bitmap original;
		int filter = 0;

		public FilteredBitmapLoader(Bitmap bmp, int filter) {
			super();
			this.original = bmp;
			this.filter = filter;
		}

		@Override
		public Bitmap load(int maxDim) {
			// The output is always full size and ARGB_8888; maxDim does not change it.
			Bitmap out = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
					Bitmap.Config.ARGB_8888);
			// The lock on original is held across the recycled check and the filter, so code that
			// recycles under the same lock cannot free the pixels mid-filter. A recycled source
			// yields null.
			synchronized (original) {
				if (original.isRecycled())
					return null;
				doFilter(original, out, filter);
			}
			return out;
		}

		@Override
		public int getOriginalWidth() {
			// A recycled source reports zero size.
			if (original.isRecycled())
				return 0;
			return original.getWidth();
		}

		@Override
		public int getOriginalHeight() {
			if (original.isRecycled())
				return 0;
			return original.getHeight();
		}
	}

}
