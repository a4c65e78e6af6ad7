/*
 * Supplies a grid of ZhuantiGoods, where each cell shows a name, a price filled into the fmt_yuan
 * resource string, and a picture loaded by this adapter's ImageDownloader. The list is set with
 * setList, and bLoaded must be set afterwards, because getCount returns zero until then and only
 * calls size on the list once it is true. Cells reuse convertView together with a ViewHolder
 * stored as its tag, so a recycled cell is simply rebound to its new position's goods.
 */
package com.cydaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydaren.mall.R;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.model.ZhuantiGoods;

import java.util.List;

public class ZhuantiGoodsAdapter extends BaseAdapter {

	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	/**
	 * Once this is true getCount reads mGoods, so setList must have been called first.
	 */
	public boolean bLoaded;
	
	private List<ZhuantiGoods> mGoods;
	private LayoutInflater mInflater;
	private String mPriceText;
	
	public ZhuantiGoodsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		bLoaded = false;
		// The price format is read once here and reused for every cell.
		mPriceText = context.getResources().getString(R.string.fmt_yuan);
	}
	
	@Override
	public int getCount() {
		return bLoaded ? mGoods.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself boxed as an Integer, not the goods entry; getItemId below is
		// what reads the goods list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return mGoods.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a brand-new cell is inflated and given a holder; recycled cells already carry one
		// as their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.goods_grid_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.goodImageView);
			holder.name = (TextView)convertView.findViewById(R.id.goodNameTextView);
			holder.price = (TextView)convertView.findViewById(R.id.goodPriceTextView);
			convertView.setTag(holder);
		} 
		final ViewHolder holder = (ViewHolder)convertView.getTag();
		final ZhuantiGoods goods = mGoods.get(position);
		holder.name.setText(goods.getName());
		// The goods price is the format's only argument.
		String pr = String.format(mPriceText, goods.getPrice());
		holder.price.setText(pr);
		String url = goods.getPic();
		// A recycled cell's ImageView is re-pointed at this goods entry's picture URL.
		imageDownloader.download(url, holder.image);
		return convertView;
	}

	public void setList(List<ZhuantiGoods> list) {
		mGoods = list;
	}

	public List<ZhuantiGoods> getList() {
		return mGoods;
	}

	public void clearCache() {
		imageDownloader.clearCache();
	}

	static class ViewHolder {  
        public ImageView image;
        TextView name;
        TextView price;
    }
}
