package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A bar of buttons in one row, each with an icon over a label. The background's level marks the
 * selected item.
 */
public class BarMenu extends LinearLayout {
	public interface BarMenuClicked {
		void barPressed(BarMenu menu, BarButton button, Object id);
	}

	public BarMenuClicked delegate;
	/** The labels' size, in sp. */
	float textSize = 14;
	ArrayList<BarButton> buttons = new ArrayList<BarButton>();

	public BarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setTextSize(float size) {
		textSize = size;
	}

	/** Adds a button; a tap on it hands id to the delegate. */
	public void addItem(int drawableId, String label, Object id) {
		buttons.add(new BarButton(this, drawableId, label, id));
	}

	/** Lays the added buttons out in the row, each with an equal share of the width. */
	public void rowReady() {
		removeAllViews();
		for(BarButton b : buttons)
			addView(b, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	/** Sets the background's level to n (a SeparatorDrawable then highlights part n-1). */
	public void setSelectedItem(int n) {
		getBackground().setLevel(n);
	}

	void pressed(BarButton button) {
		if(delegate != null)
			delegate.barPressed(this, button, button.itemId);
	}
}
