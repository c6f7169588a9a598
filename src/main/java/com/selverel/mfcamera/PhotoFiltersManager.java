/*
 * Builds a horizontal strip of filter thumbnails from assets, and applies the native filter chosen
 * from it to a bitmap pair. onCreate must run first: it finds the HorizontalScrollView around the
 * filtersLayout view and adds one clickable thumbnail per native filter. Each click stores its
 * index in filterSelected and notifies the delegate. doFilter then runs Native.doFilter from input
 * into output, either on a new thread or on the caller's, and hands completion back to the UI
 * thread through endFilterThread. genThumb and generateThumbs render every filter over a default
 * asset and save the results one at a time through a lock and condition handshake.
 */
package com.selverel.mfcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoFiltersManager {

	// public, required but optimizable
	public void lockedClicked() {
	}

	public boolean isFree() {
		return false;
	}

	void endFilterThread() {
	}

	Activity activity;

	public PhotoFiltersManager(Activity act) {
		activity = act;
	}

	Bitmap input;
	Bitmap output;

	/**
	 * Index of the last tapped thumbnail; the default 0 is the value FilterThread treats as no
	 * filtering.
	 */
	int filterSelected = 0;

	public static interface PhotoFiltersDelegate {
		public void onFilterSelected(PhotoFiltersManager filtersManager);
		public void onFiltersComplete(PhotoFiltersManager filtersManager);
	}

	PhotoFiltersDelegate delegate;
	
	public void doFilter(final int num) {
		doFilter(num, true);
	}
	/**
	 * With spawnThread false the filter runs synchronously on the calling thread, but
	 * endFilterThread is still posted to the UI thread rather than called directly.
	 */
	public void doFilter(final int num, boolean spawnThread) {
		FilterThread thread = new FilterThread();
		thread.num = num;
		if(spawnThread)
			thread.start();
		else
			thread.run(); //you assume ownership of running this
	}
	class FilterThread extends Thread {
		int num;
		public void run() {
			boolean ioSame = false;
			// A num of 0 or less skips the native call but still posts the completion callback.
			if(num > 0) {
				// When output aliases input, the native filter still gets a separate destination:
				// a temporary ARGB_8888 bitmap of the same size. The result is copied back into
				// input, and the temporary is recycled so output points at input again.
				if(output == input) {
					ioSame = true;
					output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
				}
				Native.doFilter(input, output, num);
				if(ioSame) {
					Native.copyPixels(output, input);
					output.recycle();
					output = input;
				}
			}
			
			activity.runOnUiThread(new Runnable() { public void run() {
				endFilterThread();
			}});
		}
	};

	public ImageView getEffectThumb(int filter, boolean locked) {
		// For filter 7 this gives effectthumbs/jen_07.jpg; indexes of 100 and up get three digits.
		String asset = String.format(Locale.US, THUMBS_PATH+"/jen_%02d.jpg", filter);
		Log.d(EnhanceActivity.TAG, "asset = [" + asset + "]");
		return getEffectThumb(asset, locked);
	}

	public ImageView getEffectThumb(String asset, boolean locked) {
		// The image comes from a reopenable asset stream, so ReloadableBitmapDrawable can load it
		// again later, and ButtonDrawable layers a button look over it; the view is a 100dp square
		// laid out for a LinearLayout.
		BitmapUtils.AssetReopenableStream rstream =
				new BitmapUtils.AssetReopenableStream(activity.getAssets(), asset);
		ReloadableBitmapDrawable rdrawable = new ReloadableBitmapDrawable(rstream);
		LayerDrawable drawable = ButtonDrawable.layerOnTop(rdrawable);
		ImageView iv = new ImageView(activity);
		iv.setImageDrawable(drawable);
		int size = DeviceInfo.dpToPixels(100);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		iv.setLayoutParams(params);
		return iv;
	}
	
	ViewGroup container;
	
	HorizontalScrollView scroller;
	public void onCreate() {
		ViewGroup container = (ViewGroup)
				activity.findViewById(R.id.filtersLayout);
		//find the scroller View
		if(container instanceof HorizontalScrollView)
			scroller = (HorizontalScrollView) container;
		// Walks up from the container to the first HorizontalScrollView ancestor; each parent it
		// reaches is cast to ViewGroup.
		for(ViewGroup v = container; v.getParent() != null; v = (ViewGroup)v.getParent()) {
			if(v instanceof HorizontalScrollView) {
				scroller = (HorizontalScrollView)v;
				break;
			}
		}
		if(scroller == null)
			throw new RuntimeException("Scroller for photo filters not found");
		
		
		
		int n_filters = Native.getFiltersCount();
		for(int i = 0; i < n_filters; i++) {
			// Before the isFree check, indexes 1, 4, 7 and so on come out unlocked and all others
			// locked. Because isFree returns false, that check forces buyme to false for every
			// index, so each thumbnail keeps only the selection listener.
			boolean buyme = i >= 1 && (i-1)%3 == 0;
			buyme = !buyme;
			buyme = !isFree() ? false : buyme;
			ImageView iv = getEffectThumb(i, buyme);
			final int fnum = i;
			iv.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				filterSelected = fnum;
				if(delegate != null)
					delegate.onFilterSelected(PhotoFiltersManager.this);
			}});
			// A second listener replaces the selection one, so a locked thumbnail never changes
			// filterSelected.
			if(buyme)
				iv.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
					lockedClicked(); //buy more
				}});
			container.addView(iv);
		}
		
		ReloadableBitmapDrawable.makeScrollReloadable(container, true);
	}
	File lastFileSaved = null;
	static final String THUMBS_PATH = "effectthumbs";
	
	/**
	 * Decodes the default thumbnail asset and copies it into a mutable RGBA bitmap for the native
	 * filter. Returns a new bitmap that the caller must recycle; filter 0 also goes through
	 * Native.doFilter here, and an IOException becomes a RuntimeException.
	 */
	public Bitmap genThumb(int i) {
		String file = THUMBS_PATH+"/defaultjen.png";
		Bitmap b;
		try {
			b = BitmapUtils.decode(new BitmapUtils.AssetReopenableStream(activity.getAssets(), file), Bitmap.Config.ARGB_8888, 2000);
		} catch (IOException e) {
			throw new RuntimeException("wtf: this should not happen in production btw");
		}
		
		Bitmap input = BitmapUtils.makeMutableRGBA(b);
		Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		Native.doFilter(input, output, i);
		input.recycle();
		return output;
	}
	
	public void generateThumbs() {
		final ReentrantLock lock = new ReentrantLock();
		Thread t = new Thread(new Runnable() { 
			Condition cond;
			public void run() {
				cond = lock.newCondition();
				// The worker holds the lock while it generates, and only await releases it. So the
				// save callback's lock call blocks until the worker is waiting, and its signal
				// cannot be lost. Saves therefore run one per filter, and each bitmap is recycled
				// only after its save completes.
				lock.lock();
				for(int i = 0; i < Native.getFiltersCount(); i++) {
					final Bitmap b = genThumb(i);
					// Saved names run filter/jen_00.jpg, filter/jen_01.jpg and so on.
					final String name = "filter/jen_"+String.format(Locale.US, "%02d", i)+".jpg";
					activity.runOnUiThread(new Runnable() { public void run() {
						BitmapUtils.saveToPictures(activity, b, name, new BitmapUtils.OnSaveCompleteListener() { public void onSaveComplete(File f) {
							lock.lock();
							cond.signal();
							lock.unlock();
							lastFileSaved = f;
						}
						});
					}});
					try {
						cond.await();
					} catch (InterruptedException e) {
						throw new RuntimeException("got interupted computing jens");
					}
					b.recycle();
				}
				lock.unlock();
				// lastFileSaved holds the file from the final save callback, which the completion
				// dialog shows.
				activity.runOnUiThread(new Runnable() { public void run() {
					DialogUtils.showOk(activity, "Done generating jens " + lastFileSaved);
				}});
			}
		});
		t.start();
	}
}
