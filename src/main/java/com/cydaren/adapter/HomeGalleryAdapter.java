package com.cydaren.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cydaren.mall.R;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.model.Zhuanti;

import java.util.List;

/**
 * Home banner gallery of Zhuanti images. It reports no items until bLoaded is set.
 */
public class HomeGalleryAdapter extends BaseAdapter {
	
	ImageDownloader imageDownloader = new ImageDownloader();
	private static final float rate = 0.5f;// 长宽比
	private static final int ITEM_HEIGHT = 220;
	private static final int ITEM_WIDTH = 440;
	
	public boolean bLoaded;

	private List<Zhuanti> mZhuanti;

	private final Context mContext;
	final int mWidthPixels;
	final int mHeightPixels;
	
	public HomeGalleryAdapter(Context context, int widthPixels) {
		mContext = context;
		mWidthPixels = widthPixels;
		// rate is 0.5, so banners are half as tall as wide: 720 gives 360. The int cast truncates,
		// so 721 also gives 360.
		mHeightPixels =  (int) (mWidthPixels * rate);
		CLog.v("CYDAREN", "Rate:" + rate + " widthPixels:" + mWidthPixels + "Height Pixels:" + mHeightPixels);
		// The loading bitmap is decoded once and handed to the downloader before any row is bound.
		imageDownloader.setDownloadingBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_loading));
	}

	@Override
	public int getCount() {
		// setZhuanti must run before bLoaded is set to true.
		return bLoaded ? mZhuanti.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mZhuanti.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the Zhuanti itself, not from the position.
		return mZhuanti.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			// FIT_XY stretches each image to fill the 2:1 box, ignoring the image's own
			// proportions.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(mWidthPixels, mHeightPixels));
		} else {
			imageView = (ImageView) convertView;
		}

		Zhuanti zhuanti = mZhuanti.get(position);
		String url = zhuanti.getIndPic();

		imageDownloader.download(url, imageView);

		return imageView;
	}

	public void setZhuanti(List<Zhuanti> zhuanti) {
		mZhuanti = zhuanti;
	}

	public List<Zhuanti> getZhuanti() {
		return mZhuanti;
	}

	public void clearCache() {
		imageDownloader.clearCache();
	}
}
