package com.selverel.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selverel.libs.RequestCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the image that an intent carries (a gallery's result, a VIEW or a SEND) into a readable
 * file path.
 */
public class GalleryUtils {
	public static final int REQUEST_GALLERY = RequestCodes.nextCode();

	public static interface OnFileObtainedListener {
		public void OnFileObtained(String fileName);
	}

	/** When set, a failure is explained in a toast. */
	public boolean showToast = true;

	Activity activity;
	Intent intent;
	OnFileObtainedListener listener;

	public GalleryUtils(Activity activity, Intent intent, OnFileObtainedListener listener) {
		this.activity = activity;
		this.intent = intent;
		this.listener = listener;
	}

	/** EXTRA_STREAM of an ACTION_SEND, else the intent's data; null when there is none. */
	public static Uri getMainUri(Intent intent) {
		if(intent == null)
			return null;
		if(Intent.ACTION_SEND.equals(intent.getAction()))
			return (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		return intent.getData();
	}

	/** Asks the system for an image; the result comes back under REQUEST_GALLERY. */
	public static void startGalleryIntent(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Calls the listener with the path of the intent's image, or with null when there is none or
	 * it cannot be read. A file: URI gives its path; a content: URI gives the file the content
	 * resolver names for it, or else its stream copied into the cache.
	 */
	public void start() {
		Uri uri = getMainUri(intent);
		String path = null;
		String error = null;
		if(uri == null)
			error = "No picture was given";
		else if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			path = uri.getPath();
		else if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			path = queryPath(uri);
			if(path == null || !new File(path).canRead()) {
				try {
					path = copyToCache(uri);
				} catch (IOException e) {
					path = null;
					error = "Could not read the picture";
				} catch (SecurityException e) {
					path = null;
					error = "Not allowed to read the picture";
				}
			}
		}
		else
			error = "Cannot open pictures from " + uri.getScheme();

		if(error != null && showToast)
			DialogUtils.makeToast(error);
		listener.OnFileObtained(path);
	}

	/** The file path that the provider gives for the URI, or null when it gives none. */
	String queryPath(Uri uri) {
		String path = null;
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if(cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0)
				path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
		} catch (RuntimeException e) {
			// Providers that don't know the column refuse the query: the stream is copied instead.
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return path;
	}

	/** Copies the URI's stream to the cache file "gallery_image" and returns its path. */
	String copyToCache(Uri uri) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		if(in == null)
			throw new IOException("No stream for " + uri);
		File file = new File(activity.getCacheDir(), "gallery_image");
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[16384];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
		return file.getPath();
	}
}
