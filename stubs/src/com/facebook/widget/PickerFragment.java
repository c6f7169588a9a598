package com.facebook.widget;

import android.support.v4.app.Fragment;

import com.facebook.FacebookException;

import java.util.List;

/**
 * Stand-in for the Facebook SDK (Facebook is a sign-in service and a server): a fragment that
 * lists Graph objects to pick from.
 */
public abstract class PickerFragment<T> extends Fragment {
	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnSelectionChangedListener {
		void onSelectionChanged(PickerFragment<?> fragment);
	}

	OnErrorListener onErrorListener;
	OnSelectionChangedListener onSelectionChangedListener;

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		onSelectionChangedListener = listener;
	}

	public abstract void loadData(boolean forceReload);

	public abstract List<T> getSelection();
}
