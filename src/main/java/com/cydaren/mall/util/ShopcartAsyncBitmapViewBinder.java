/*
 * SimpleAdapter binder for cart rows: it starts the async image download for AsyncBitmapWrapper
 * data and attaches the click handler for PositionButtonWrapper data.
 */
package com.cydaren.mall.util;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/**
 * 购物车AsyncBitmap视图绑定
 * 
 */
public class ShopcartAsyncBitmapViewBinder implements SimpleAdapter.ViewBinder {
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view instanceof ImageView && data instanceof AsyncBitmapWrapper) {
			ImageView iv = (ImageView) view;
			AsyncBitmapWrapper wrapper = (AsyncBitmapWrapper) data;
			wrapper.asyncDownload(iv);
			return true;
		} else if (view instanceof Button && data instanceof PositionButtonWrapper) {
			Button btn = (Button) view;
			PositionButtonWrapper wrapper = (PositionButtonWrapper) data;
			wrapper.bindEvent(btn);
			return true;
		} else {
			// false lets SimpleAdapter apply its default binding for all other view and data
			// pairs.
			return false;
		}
	}
}
