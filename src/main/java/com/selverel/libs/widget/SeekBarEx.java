package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose progress stands for a value between min and max.
 */
public class SeekBarEx extends SeekBar {
	public interface OnSeekBarExChangeListener {
		/** Comes on every change, from the user or from code. */
		void onSeekChanged(SeekBarEx seek, double value, boolean fromUser);
		void onStartTrackingTouch(SeekBarEx seek);
		void onStopTrackingTouch(SeekBarEx seek);
	}

	double min = 0, max = 1;
	OnSeekBarExChangeListener delegate;

	public SeekBarEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				if(delegate != null)
					delegate.onSeekChanged(SeekBarEx.this, getValue(), fromUser);
			}

			public void onStartTrackingTouch(SeekBar seek) {
				if(delegate != null)
					delegate.onStartTrackingTouch(SeekBarEx.this);
			}

			public void onStopTrackingTouch(SeekBar seek) {
				if(delegate != null)
					delegate.onStopTrackingTouch(SeekBarEx.this);
			}
		});
	}

	public void setValueRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	/** The value between min and max that the progress stands for. */
	public double getValue() {
		return min + (max - min) * getProgress() / getMax();
	}

	public void setDelegate(OnSeekBarExChangeListener d) {
		delegate = d;
	}
}
