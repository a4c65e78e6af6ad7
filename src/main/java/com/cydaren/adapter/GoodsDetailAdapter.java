/*
 * Feeds a Gallery with product pictures, loading each picture's getMpicUrl address into an
 * ImageView through this adapter's own ImageDownloader. The caller passes the list with
 * setPictures and then sets bLoaded; until bLoaded is true getCount reports zero, so the list may
 * still be null. When the Gallery hands back a view it is rebound instead of rebuilt, and new
 * views get a fixed 336 by 200 layout size whatever width the constructor received.
 */
package com.cydaren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.model.GoodsPicture;

import java.util.List;

public class GoodsDetailAdapter extends BaseAdapter {
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private static final float rate = 1.0f;// 长宽比
	private static final int ITEM_WIDTH = 40;
	private static final int ITEM_HEIGHT = 40;
	
	/**
	 * Gates getCount; set it only after setPictures, because once it is true getCount calls size
	 * on the list.
	 */
	public boolean bLoaded;

	private List<GoodsPicture> mPictures;

	private final Context mContext;
	final int mWidthPixels;
	final int mHeightPixels;
	
	public GoodsDetailAdapter(Context context, int widthPixels) {
		mContext = context;
		mWidthPixels = widthPixels;
		// With rate at 1.0 the height equals the width, so a width of 480 gives a height of 480.
		mHeightPixels =  (int) (mWidthPixels * rate);
		CLog.v("CYDAREN", "Rate:" + rate + " widthPixels:" + mWidthPixels + "Height Pixels:" + mHeightPixels);
	}

	@Override
	public int getCount() {
		return bLoaded ? getPictures().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getPictures().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageView;
		// Only a new view gets its scale type and size; a recycled view keeps the ones it already
		// has.
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(336, 200));
		} else {
			imageView = (ImageView) convertView;
		}

		GoodsPicture picture = mPictures.get(position);
		String url = picture.getMpicUrl();

		// The downloader binds this URL to the view, so a recycled view is pointed at the picture
		// for its new position.
		imageDownloader.download(url, imageView);

		return imageView;
	}

	public void setPictures(List<GoodsPicture> pictures) {
		mPictures = pictures;
	}

	public List<GoodsPicture> getPictures() {
		return mPictures;
	}

	/**
	 * Drops the images cached by this adapter's downloader.
	 */
	public void clearCache() {
		imageDownloader.clearCache();
	}
}
