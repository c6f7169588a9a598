package com.selverel.libs.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.selverel.utils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws a bitmap that its loader makes on the first draw. The bitmap can be dropped, and is then
 * loaded again on the first draw after it is let back.
 */
public class ReloadableBitmapDrawable extends Drawable {
	public static abstract class BitmapLoader {
		/** A new bitmap with neither side over maxDim where the loader can scale, or null. */
		public abstract Bitmap load(int maxDim);
		public abstract int getOriginalWidth();
		public abstract int getOriginalHeight();
	}

	static class StreamLoader extends BitmapLoader {
		BitmapUtils.ReopenableStream stream;
		int width = -1;
		int height = -1;

		StreamLoader(BitmapUtils.ReopenableStream stream) {
			this.stream = stream;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try {
				InputStream in = stream.open();
				BitmapFactory.decodeStream(in, null, opts);
				in.close();
				width = opts.outWidth;
				height = opts.outHeight;
			} catch (IOException e) {
			}
		}

		@Override
		public Bitmap load(int maxDim) {
			try {
				return BitmapUtils.decode(stream, Bitmap.Config.ARGB_8888, maxDim);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public int getOriginalWidth() {
			return width;
		}

		@Override
		public int getOriginalHeight() {
			return height;
		}
	}

	BitmapLoader loader;
	Bitmap bitmap;
	boolean dropped = false;
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public ReloadableBitmapDrawable(BitmapUtils.ReopenableStream stream) {
		this(new StreamLoader(stream));
	}

	public ReloadableBitmapDrawable(BitmapLoader loader) {
		this.loader = loader;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if(bounds.isEmpty())
			return;
		if(bitmap == null && !dropped)
			bitmap = loader.load(Math.max(bounds.width(), bounds.height()));
		if(bitmap != null)
			canvas.drawBitmap(bitmap, null, bounds, paint);
	}

	/** true recycles the bitmap; false lets the next draw load it again. */
	void setDropped(boolean drop) {
		if(drop == dropped)
			return;
		dropped = drop;
		if(drop && bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return loader.getOriginalWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return loader.getOriginalHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	static ReloadableBitmapDrawable find(View view) {
		if(!(view instanceof ImageView))
			return null;
		Drawable d = ((ImageView) view).getDrawable();
		if(d instanceof LayerDrawable) {
			LayerDrawable layers = (LayerDrawable) d;
			for(int i = 0; i < layers.getNumberOfLayers(); i++)
				if(layers.getDrawable(i) instanceof ReloadableBitmapDrawable)
					return (ReloadableBitmapDrawable) layers.getDrawable(i);
		}
		return d instanceof ReloadableBitmapDrawable ? (ReloadableBitmapDrawable) d : null;
	}

	/**
	 * With enabled true, the thumbnails among container's children drop their bitmaps when a
	 * scroll takes them out of view and load them again when they come back.
	 */
	public static void makeScrollReloadable(final ViewGroup container, boolean enabled) {
		if(!enabled)
			return;
		container.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			Rect rect = new Rect();

			public void onScrollChanged() {
				for(int i = 0; i < container.getChildCount(); i++) {
					View child = container.getChildAt(i);
					ReloadableBitmapDrawable d = find(child);
					if(d != null)
						d.setDropped(!child.getLocalVisibleRect(rect));
				}
			}
		});
	}
}
