package com.selverel.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.selverel.libs.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding bitmaps from streams that can be opened again, and saving them to the Pictures folder.
 */
public class BitmapUtils {
	/** A stream source that can be read more than once: each open() starts from the beginning. */
	public static abstract class ReopenableStream {
		public abstract InputStream open() throws IOException;
	}

	/** An asset file of the app. */
	public static class AssetReopenableStream extends ReopenableStream {
		AssetManager assets;
		String path;

		public AssetReopenableStream(AssetManager assets, String path) {
			this.assets = assets;
			this.path = path;
		}

		public InputStream open() throws IOException {
			return assets.open(path);
		}
	}

	public static interface OnSaveCompleteListener {
		public void onSaveComplete(File saved);
	}

	/**
	 * Decodes the stream scaled down so that neither side exceeds maxDim. It first reads the size,
	 * then decodes with the largest power-of-two sample size that keeps the longer side at or
	 * above maxDim, then scales the rest of the way.
	 */
	public static Bitmap decode(ReopenableStream stream, Bitmap.Config config, int maxDim) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = stream.open();
		try {
			BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		if(opts.outWidth <= 0 || opts.outHeight <= 0)
			throw new IOException("Cannot decode the picture");

		int maxSide = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		while(maxSide / (sample * 2) >= maxDim)
			sample *= 2;

		opts = new BitmapFactory.Options();
		opts.inPreferredConfig = config;
		opts.inSampleSize = sample;
		in = stream.open();
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		if(bmp == null)
			throw new IOException("Cannot decode the picture");

		maxSide = Math.max(bmp.getWidth(), bmp.getHeight());
		if(maxSide > maxDim) {
			float scale = maxDim / (float)maxSide;
			int w = Math.max(1, Math.round(bmp.getWidth() * scale));
			int h = Math.max(1, Math.round(bmp.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
			if(scaled != bmp)
				bmp.recycle();
			bmp = scaled;
		}
		return bmp;
	}

	/**
	 * The bitmap itself when it is mutable ARGB_8888, else a mutable ARGB_8888 copy; the source is
	 * then recycled.
	 */
	public static Bitmap makeMutableRGBA(Bitmap bitmap) {
		if(bitmap.isMutable() && bitmap.getConfig() == Bitmap.Config.ARGB_8888)
			return bitmap;
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return copy;
	}

	/**
	 * Writes the bitmap as a JPEG into the public Pictures folder, on the calling thread, and tells
	 * the media scanner. A name ending in ".jpg" is the file's path under that folder
	 * ("filter/jen_00.jpg"); any other name is a prefix, followed by a unique stamp and ".jpg". The
	 * listener gets the file later, posted to the UI thread; when the file cannot be written, a
	 * toast says so and the listener is not called.
	 */
	public static void saveToPictures(Activity activity, Bitmap bitmap, String name, final OnSaveCompleteListener listener) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file;
		if(name.endsWith(".jpg"))
			file = new File(dir, name);
		else {
			long stamp = System.currentTimeMillis();
			while((file = new File(dir, name + stamp + ".jpg")).exists())
				stamp++;
		}
		file.getParentFile().mkdirs();

		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			DialogUtils.makeToast("Could not save the picture");
			return;
		}

		MediaScannerConnection.scanFile(activity, new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);

		final File saved = file;
		ThreadUtils.getMainHandler().post(new Runnable() { public void run() {
			listener.onSaveComplete(saved);
		}});
	}
}
