/*
 * Feeds a Gallery with product pictures, loading each picture's getMpicUrl address through this
 * adapter's own ImageDownloader into square ImageViews sized from the width given to the
 * constructor. Pictures arrive through setPictures, and bLoaded must be set afterwards, because
 * getCount returns zero until then and only reads the list once it is true. Recycled views are
 * rebound to the picture at their new position.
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

public class GoodsGalleryAdapter extends BaseAdapter {
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private static final float rate = 1.0f;// 长宽比
	private static final int ITEM_WIDTH = 600;
	private static final int ITEM_HEIGHT = 600;
	
	/**
	 * Once this is true, getCount calls size on the list, so setPictures must come first.
	 */
	public boolean bLoaded;

	private List<GoodsPicture> mPictures;

	private final Context mContext;
	final int mWidthPixels;
	final int mHeightPixels;
	
	public GoodsGalleryAdapter(Context context, int widthPixels) {
		mContext = context;
		mWidthPixels = widthPixels;
		// With rate at 1.0 the height equals the width, so a width of 720 gives 720.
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
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Cells are as wide as the width passed in and just as tall, for example 720 by 720.
			imageView.setLayoutParams(new Gallery.LayoutParams(mWidthPixels, mHeightPixels));
		} else {
			imageView = (ImageView) convertView;
		}

		GoodsPicture picture = mPictures.get(position);
		String url = picture.getMpicUrl();

		// Reused views are re-pointed at this position's URL, so they do not keep showing an
		// earlier picture.
		imageDownloader.download(url, imageView);

		return imageView;
	}

	public void setPictures(List<GoodsPicture> pictures) {
		mPictures = pictures;
	}

	public List<GoodsPicture> getPictures() {
		return mPictures;
	}

	public void clearCache() {
		imageDownloader.clearCache();
	}
}
