/*
 * Puts a picture into an ImageView by URL. A soft-reference bitmap cache is checked first;
 * otherwise a download task is started and given the same cache.
 */
package com.cydaren.mall.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a picture from its URL: from the cache when it holds it, else the downloading bitmap
 * while a task fetches it.
 */
public class ImageDownloader {
	private final SoftBitmapCache mCache = new SoftBitmapCache();
	private Bitmap mDownloadingBitmap;

	public void setDownloadingBitmap(Bitmap bitmap) {
		mDownloadingBitmap = bitmap;
	}

	public void download(String url, ImageView imageView) {
		Bitmap bmp = mCache.get(url);
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			return;
		}
		// With no placeholder set, the view keeps whatever image it already had until the task
		// finishes.
		if (mDownloadingBitmap != null) {
			imageView.setImageBitmap(mDownloadingBitmap);
		}
		new ImageDownloadDisplayTask(imageView, url, mCache).execute();
	}

	public void clearCache() {
		mCache.releaseCache();
	}
}
