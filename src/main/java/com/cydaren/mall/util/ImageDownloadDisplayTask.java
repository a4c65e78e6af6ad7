/*
 * Downloads one image off the UI thread, puts it into a SoftBitmapCache and then sets it on an
 * ImageView. doInBackground fetches and decodes the image; onPostExecute shows it only if it
 * loaded and the view still exists.
 */
package com.cydaren.mall.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloadDisplayTask extends MyAsyncTask<Void, Void, Boolean> {
	/**
	 * Held weakly so a pending download does not keep a discarded view alive.
	 */
	private final WeakReference<ImageView> mImageViewReference; //弱引用
	private String mUrl;
	private Bitmap mLoadedImage;
	private SoftBitmapCache mCache;
	
	public ImageDownloadDisplayTask(ImageView imageView, String url, SoftBitmapCache cache) {
		mImageViewReference = new WeakReference<ImageView>(imageView);
		mUrl = url;
		mCache = cache;
	}
	
	protected void onPostExecute(Boolean result) {
		// A cancelled task that had loaded its image sets a null bitmap on the view, which clears
		// it.
		if (isCancelled()) {
			mLoadedImage = null;
		}
		
		if (result && mImageViewReference != null) {
			ImageView imageView = mImageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(mLoadedImage);
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		URL imgUrl = null;
		try {
			imgUrl = new URL(mUrl);
		} catch (MalformedURLException e2) {
			Log.e("CYDAREN", "url parse error:"+e2.getMessage());
			return false;
		}
		
		try {
			HttpURLConnection conn = (HttpURLConnection)imgUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			mLoadedImage = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			// decodeStream returns null for data that is not an image; such a result is not
			// cached.
			if (mLoadedImage == null) {
				return false;
			}
			// Only successful decodes reach the cache, keyed by the image URL.
			mCache.put(mUrl, mLoadedImage);
			return true;
		} catch (IOException e) {
			Log.e("CYDAREN", "url:"+imgUrl+" conn open failure:"+e.getMessage());
			return false;
		}
	}

}
