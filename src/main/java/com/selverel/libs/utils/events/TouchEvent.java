package com.selverel.libs.utils.events;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.selverel.math.Vector2D;

/**
 * The pointers of a touch as touched, and the same mapped through a matrix into content
 * coordinates.
 */
public class TouchEvent {
	int count = 0;
	int action = -1;
	float[] original = new float[20];
	float[] mapped = new float[20];
	Matrix matrix = new Matrix();

	/** Takes the pointers and the masked action of e, and maps them through the matrix. */
	public void onTouchEvent(MotionEvent e) {
		action = e.getActionMasked();
		setCount(e.getPointerCount());
		for(int i = 0; i < count; i++) {
			original[2*i] = e.getX(i);
			original[2*i+1] = e.getY(i);
		}
		map();
	}

	/** Takes the pointers, action and mapping of another event. */
	public void onTouchEvent(TouchEvent e) {
		action = e.action;
		setCount(e.count);
		System.arraycopy(e.original, 0, original, 0, 2*count);
		matrix.set(e.matrix);
		map();
	}

	/** The matrix from touched coordinates to content coordinates; null is the identity. */
	public void setMatrix(Matrix m) {
		matrix.set(m);
		map();
	}

	void setCount(int n) {
		count = n;
		if(original.length < 2*n) {
			original = new float[2*n];
			mapped = new float[2*n];
		}
	}

	void map() {
		matrix.mapPoints(mapped, 0, original, 0, count);
	}

	public int getPointerCount() {
		return count;
	}

	/** The masked MotionEvent action. */
	public int getLastAction() {
		return action;
	}

	public float getOriginalX(int i) {
		return original[2*i];
	}

	public float getOriginalY(int i) {
		return original[2*i+1];
	}

	public float getX(int i) {
		return mapped[2*i];
	}

	public float getY(int i) {
		return mapped[2*i+1];
	}

	public void getPoint(int i, Vector2D v) {
		v.set(mapped[2*i], mapped[2*i+1]);
	}
}
