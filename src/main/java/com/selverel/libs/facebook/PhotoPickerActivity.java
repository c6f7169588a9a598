/*
 * onCreate builds the grid and starts a GetPhotosTask with the intent's data string, with this
 * activity as its status listener. gotPhotos keeps the non-null photos, then a background thread
 * downloads each thumbnail in order and hands the array to the UI thread, which installs
 * ThumbAdapter. The adapter reads thumbs and photos by the same position, so both must keep the
 * same length and order. A tap runs pick, which downloads the full image on another thread and
 * finishes the activity from the UI thread.
 */
package com.selverel.libs.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.utils.Flurry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the profile-album photos of the user whose id is the intent's data. A tap copies that
 * photo's full image into the cache and finishes with RESULT_OK and the file's path as data;
 * cancelling the loading finishes with RESULT_CANCELED.
 */
public class PhotoPickerActivity extends Flurry.Activity implements GetPhotosTask.StatusListener {
	private static final String TAG = "PhotoPickerActivity";

	public static class Photo {
		public String thumb;
		public String fullImage;
	}

	GridView grid;
	GetPhotosTask task;
	List<Photo> photos = new ArrayList<Photo>();
	Bitmap[] thumbs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mf_fb_activity_photo_picker);
		grid = (GridView) findViewById(R.id.gridView1);
		grid.setEmptyView(findViewById(android.R.id.empty));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes photos directly; this matches because the adapter's count is
				// thumbs.length, which equals photos.size() when it is set.
				pick(photos.get(position));
			}
		});

		task = new GetPhotosTask(this, getIntent().getDataString(), this);
		task.execute();
	}

	public void gotPhotos(GetPhotosTask task) {
		// The task's array can end in null slots, or be null when there is no profile album.
		if(task.photos != null)
			for(Photo p : task.photos)
				if(p != null)
					photos.add(p);
		if(photos.isEmpty()) {
			((TextView) findViewById(android.R.id.empty)).setText(R.string.no_profile_pics);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				// Sized from photos when the thread starts; a thumbnail that fails to download or
				// decode stays null, and its cell shows no image.
				final Bitmap[] loaded = new Bitmap[photos.size()];
				for(int i = 0; i < loaded.length; i++) {
					try {
						InputStream in = new URL(photos.get(i).thumb).openStream();
						loaded[i] = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException ex) {
						Log.e(TAG, "thumb " + photos.get(i).thumb, ex);
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// thumbs is set on the UI thread just before the adapter, so getCount
						// never sees a null array.
						thumbs = loaded;
						grid.setAdapter(new ThumbAdapter());
					}
				});
			}
		}).start();
	}

	public void canceled(GetPhotosTask task) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/** Copies the full image into the cache off the UI thread, then finishes. */
	void pick(final Photo photo) {
		new Thread(new Runnable() {
			public void run() {
				// One fixed name, so each pick overwrites the previous copy in the cache.
				final File file = new File(getCacheDir(), "facebook_photo.jpg");
				boolean copied = false;
				try {
					InputStream in = new URL(photo.fullImage).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int n;
					while((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
					out.close();
					in.close();
					copied = true;
				} catch (IOException ex) {
					Log.e(TAG, "copying " + photo.fullImage, ex);
				}
				// copied is reassigned, so the inner Runnable reads this final copy instead.
				final boolean ok = copied;
				runOnUiThread(new Runnable() {
					public void run() {
						if(ok)
							setResult(RESULT_OK, new Intent().setData(Uri.parse(file.getAbsolutePath())));
						else
							setResult(RESULT_CANCELED);
						finish();
					}
				});
			}
		}).start();
	}

	class ThumbAdapter extends BaseAdapter {
		public int getCount() {
			return thumbs.length;
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView already has its layout set, so only a new view gets it.
			ImageView view = (ImageView) convertView;
			if(view == null) {
				view = new ImageView(PhotoPickerActivity.this);
				// 100 dp in pixels, e.g. density 2.0 gives rows 200 px high.
				int side = Math.round(100 * getResources().getDisplayMetrics().density);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, side));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			view.setImageBitmap(thumbs[position]);
			return view;
		}
	}
}
