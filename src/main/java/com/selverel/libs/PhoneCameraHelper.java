package com.selverel.libs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture with the phone's camera app into a file of this app, and loads picture files
 * upright and at most defaultMaxPicSize on a side.
 */
public class PhoneCameraHelper {
	public static int defaultMaxPicSize = 1024;

	static final int REQUEST_CAMERA = RequestCodes.nextCode();

	/** The file that the camera app writes the picture into. */
	static File getPhotoFile(Activity activity) {
		return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera.jpg");
	}

	public void takePhoto(Activity activity) {
		File file = getPhotoFile(activity);
		file.getParentFile().mkdirs();
		file.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * The picture just taken, for this helper's request code and RESULT_OK; null for any other
	 * result, or when the picture cannot be loaded (a toast then says so).
	 */
	public Bitmap getBitmap(Activity activity, int requestCode, int resultCode) {
		if(requestCode != REQUEST_CAMERA || resultCode != Activity.RESULT_OK)
			return null;
		try {
			return decodeFileForIP(getPhotoFile(activity).getPath());
		} catch (IOException e) {
			DialogUtils.makeToast("Could not load the picture");
			return null;
		}
	}

	/**
	 * Decodes the file scaled down so that no side exceeds defaultMaxPicSize and turned upright by
	 * its EXIF orientation. Throws FileNotFoundException for a missing file and IOException for
	 * one that cannot be decoded.
	 */
	public static Bitmap decodeFileForIP(final String path) throws IOException {
		Bitmap bmp = BitmapUtils.decode(new BitmapUtils.ReopenableStream() {
			public InputStream open() throws IOException {
				return new FileInputStream(path);
			}
		}, Bitmap.Config.ARGB_8888, defaultMaxPicSize);

		int degrees = 0;
		switch(new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
		}
		if(degrees != 0) {
			Matrix m = new Matrix();
			m.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			if(rotated != bmp)
				bmp.recycle();
			bmp = rotated;
		}
		return bmp;
	}
}
