/*
 * Builds every adapter row at once as a child view, with no recycling or scrolling of its own.
 */
package com.cydaren.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A LinearLayout that lays out one child per adapter row, for lists placed inside a scroll view.
 */
public class ListLinearLayout extends LinearLayout {

	public ListLinearLayout(Context context) {
		super(context);
	}

	public ListLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each call drops the old children first, and rows get no convertView, so every row is made
	 * fresh.
	 */
	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}
}
