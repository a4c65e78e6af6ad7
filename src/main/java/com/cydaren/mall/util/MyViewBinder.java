/*
 * Lets a SimpleAdapter put Bitmap values into image views.
 */
package com.cydaren.mall.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/**
 * Binds a Bitmap into an ImageView; everything else is left to SimpleAdapter.
 */
public class MyViewBinder implements SimpleAdapter.ViewBinder {
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view instanceof ImageView && data instanceof Bitmap) {
			((ImageView) view).setImageBitmap((Bitmap) data);
			return true;
		}
		// Returning false makes SimpleAdapter do its own binding, as it does for text and resource
		// ids.
		return false;
	}
}
