/*
 * Backs a paged product list. Pages of search results are appended with appendItem, and while
 * hasMore is true one extra trailing row shows a shared loading view. Each row shows a name, two
 * prices filled into format strings from resources, and a picture fetched by an ImageDownloader
 * into a ViewHolder-cached ImageView. appendItem and setHasMore both call notifyDataSetChanged,
 * but ressetData does not, so after a reset the view only changes on the next append or
 * setHasMore. If the list is empty and hasMore is false, every row is a blank TextView.
 */
package com.cydaren.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydaren.mall.R;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.model.SearchGoodsItem;

import java.util.ArrayList;

public class GoodsListAdapter extends BaseAdapter {

	private static final String TAG = "CYDAREN_GoodsListAdapter";

	/**
	 * Inflated once and returned for every trailing row, so the same view instance is handed out
	 * each time.
	 */
	private final View loadingView;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Read by getCount and getView to decide whether a trailing loading row exists.
	 */
	public boolean hasMore = true;

	private ArrayList<SearchGoodsItem> mItems;
	private LayoutInflater mInflater;
	private Context mContext;

	private String mMarketPriceFmt;
	/**
	 * Format string for the xjPrice value; the market price uses the one above.
	 */
	private String mXjPriceFmt;

	public GoodsListAdapter(Context ctx) {
		mContext = ctx;
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		loadingView = mInflater.inflate(R.layout.list_loading_item, null);

		mItems = new ArrayList<SearchGoodsItem>();

		Resources res = mContext.getResources();
		mMarketPriceFmt = res.getString(R.string.goods_list_market_pr);
		mXjPriceFmt = res.getString(R.string.goods_list_cydaren_pr);
	}

	/**
	 * Swaps in a new empty list and re-enables the loading row without notifying observers.
	 */
	public void ressetData() {
		mItems = new ArrayList<SearchGoodsItem>();
		hasMore = true;
	}

	/**
	 * With 20 items loaded and more expected the count is 21, and the last row is the loading
	 * view.
	 */
	public int getCount() {
		if (hasMore)
			return mItems.size() + 1;
		else {
			CLog.v(TAG, "hasMore false :" + mItems.size());
			return mItems.size();
		}
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The loading row sits at position size and gets id 0; every other row uses its goods id.
		return position < mItems.size() ? mItems.get(position).goodsId : 0;
	}

	/**
	 * Looks up the row's child views once and stores them as the row's tag, so later calls skip
	 * findViewById.
	 */
	private ViewHolder tagHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.pic = (ImageView) convertView.findViewById(R.id.pic);
		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.marketPrice = (TextView) convertView
				.findViewById(R.id.market_price);
		holder.cydarenPrice = (TextView) convertView
				.findViewById(R.id.cydaren_price);

		convertView.setTag(holder);
		return holder;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int size = mItems.size();

		// No results and nothing more to load: an empty TextView stands in for the row.
		if (size == 0 && !hasMore) {
			// no result!!
			return new TextView(mContext);
		}

		// The row just past the last item is the loading row whenever more pages may follow.
		if (position == size && hasMore) {
			return loadingView;
		}

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.goods_list_item, null);
			tagHolder(convertView);

		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// A recycled view may be the loading view or a blank TextView, and neither carries a
			// holder, so a fresh item layout is inflated in its place.
			if (holder == null) {
				convertView = mInflater.inflate(R.layout.goods_list_item, null);
				holder = tagHolder(convertView);
			}
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		SearchGoodsItem item = mItems.get(position);

		holder.name.setText(item.name);
		// Each format string takes the price field as its only argument.
		holder.marketPrice.setText(String.format(mMarketPriceFmt,
				item.marketPrice));
		holder.cydarenPrice.setText(String.format(mXjPriceFmt, item.xjPrice));
		String url = item.picUrl;

		// The recycled ImageView is re-pointed at this item's picture URL.
		imageDownloader.download(url, holder.pic);
		return convertView;
	}

	/**
	 * Adds every item of the page in order and then sends a single change notification.
	 */
	public void appendItem(ArrayList<SearchGoodsItem> items) {
		for (int i = 0; i < items.size(); ++i) {
			mItems.add(items.get(i));
		}
		notifyDataSetChanged();
	}

	public void clearCache() {
		imageDownloader.clearCache();
	}

	/**
	 * Setting false removes the loading row from getCount; the notification lets the list redraw
	 * without it.
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView pic;
		TextView name;
		TextView marketPrice;
		TextView cydarenPrice;
	}
}
