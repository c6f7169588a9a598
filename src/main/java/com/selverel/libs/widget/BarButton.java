/*
 * Builds a vertical button holding an icon and a label, keeping an id that a click hands back to
 * its BarMenu.
 */
package com.selverel.libs.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A BarMenu's button: an icon, scaled to the room left, over a label.
 */
public class BarButton extends LinearLayout {
	Object itemId;

	public BarButton(final BarMenu menu, int drawableId, String label, Object id) {
		super(menu.getContext());
		itemId = id;
		setOrientation(VERTICAL);

		ImageView icon = new ImageView(getContext());
		icon.setImageResource(drawableId);
		// Height 0 with weight 1 gives the icon all the height the label leaves.
		addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		TextView text = new TextView(getContext());
		text.setText(label);
		// TextView takes this size in sp.
		text.setTextSize(menu.textSize);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// BarMenu.pressed passes this button and its itemId to the menu's delegate, if one
				// is set.
				menu.pressed(BarButton.this);
			}
		});
	}
}
