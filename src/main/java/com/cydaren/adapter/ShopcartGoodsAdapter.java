/*
 * Lists ShopcartGoods supplied through setGoods. getCount tolerates a null list by reporting zero,
 * while getItem, getItemId and getView assume the list is set. getView builds a plain TextView for
 * each call from the goods' comid, size and count. genView separately inflates the cart item
 * layout and fills it with text built only from the position.
 */
package com.cydaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydaren.mall.R;
import com.cydaren.model.ShopcartGoods;

import java.util.ArrayList;

public class ShopcartGoodsAdapter extends BaseAdapter {
	
	/**
	 * Set to false in the constructor; nothing in this class reads it.
	 */
	public boolean bLoaded;
	
	private LayoutInflater mInflater;
	
	private ArrayList<ShopcartGoods> mGoods;
	
	private Context mContext;
	
	public ShopcartGoodsAdapter(Context ctx) {
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
		bLoaded = false;
	}

	public int getCount() {
		return getGoods() != null ? getGoods().size() : 0;
	}

	public Object getItem(int position) {
		return getGoods().get(position);
	}

	public long getItemId(int position) {
		// Row ids come from each goods entry's getDbId value rather than from the position.
		return getGoods().get(position).getDbId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call and convertView is not reused.
		TextView tv = new TextView(mContext);
		ShopcartGoods g = getGoods().get(position);
		String text = String.format("g %s,%s,%s", g.getComid(), g.getSize(), g.getCount());
		tv.setText(text);
		return tv;
	}
	
	public View genView(int position) {
		View v = mInflater.inflate(R.layout.shopcart_goods_item, null);
		
		TextView nameTextView = (TextView)v.findViewById(R.id.nameTextView);
		TextView prTextView = (TextView)v.findViewById(R.id.priceTextView);
		
		// Text depends only on the position, so position 2 gives "name2" and "pr2".
		nameTextView.setText("name" + position);
		prTextView.setText("pr" + position);
		
		return v;
	}

	public void setGoods(ArrayList<ShopcartGoods> goods) {
		mGoods = goods;
	}

	public ArrayList<ShopcartGoods> getGoods() {
		return mGoods;
	}
}
