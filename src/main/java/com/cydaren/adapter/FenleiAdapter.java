/*
 * Supplies a category list with one fixed first cell followed by seven category entries, all built
 * once in the constructor from string and drawable resources. Each entry bundles an icon, a label,
 * a category code and a gender value. Position 0 is always the brand cell, drawn from its own
 * resources, and every later position maps to the entry list at position minus one. getCount,
 * getItem and getView all rely on that one-slot offset, so a caller reading a category code
 * through getItem must handle the null it gets at position 0.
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

import java.util.ArrayList;

public class FenleiAdapter extends BaseAdapter {
	
	
	/**
	 * Holder for one category cell; as a non-static inner class each instance belongs to an
	 * enclosing adapter, and here instances are created only by the constructor.
	 */
	public class FenleiItem {
		
		private int resId;
		private String text;
		private String cateCode;
		private int gender;
		
		public FenleiItem() {
		}
		
		public FenleiItem(int resId, String text, String cateCode, int gender) {
			this.resId = resId;
			this.setText(text);
			this.cateCode = cateCode;
			this.gender = gender;
		}
		
		public int getResId() {
			return resId;
		}
		public void setResId(int resId) {
			this.resId = resId;
		}
		
		public String getCateCode() {
			return cateCode;
		}
		public void setCateCode(String cateCode) {
			this.cateCode = cateCode;
		}

		public void setGender(int gender) {
			this.gender = gender;
		}

		public int getGender() {
			return gender;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
	
	private LayoutInflater mInflater;
	/**
	 * Category entries in display order; index i in this list is shown at adapter position i + 1.
	 */
	private ArrayList<FenleiItem> mItems;
	
	public FenleiAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		mItems = new ArrayList<FenleiItem>();
		// Entries that share a category code, such as the first two, differ only in their gender
		// value (2 versus 1); the entries with gender 0 each have a code of their own.
		mItems.add(new FenleiItem(R.drawable.ico_men_wear, res.getString(R.string.fenlei_item_male_clothes), "001000000", 2));	//男装
		mItems.add(new FenleiItem(R.drawable.ico_women_wear, res.getString(R.string.fenlei_item_female_clothes), "001000000", 1));//女装
		mItems.add(new FenleiItem(R.drawable.ico_men_shoes, res.getString(R.string.fenlei_item_male_shoes), "002000000", 2));	//男鞋
		mItems.add(new FenleiItem(R.drawable.ico_girl_shoes, res.getString(R.string.fenlei_item_female_shoes), "002000000", 1));//女鞋
		mItems.add(new FenleiItem(R.drawable.ico_accessories, res.getString(R.string.fenlei_item_accessories), "004000000", 0));//配饰
		mItems.add(new FenleiItem(R.drawable.ico_outdoor_equipment, res.getString(R.string.fenlei_item_outdoor), "006000000", 0));//户外
		mItems.add(new FenleiItem(R.drawable.ico_equipment, res.getString(R.string.fenlei_item_equipment), "005000000", 0));//装备
	}

	@Override
	public int getCount() {
		// The extra slot is the brand cell at position 0, so seven entries give a count of 8.
		return mItems.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 has no FenleiItem behind it; other positions shift down by one, so position 3
		// returns the entry at index 2.
		if (position == 0)
			return null;
		return mItems.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call inflates and returns a fresh row.
		View view = mInflater.inflate(R.layout.common_ico_list_item, null);
		TextView tv = (TextView)view.findViewById(R.id.textView);
		ImageView image = (ImageView)view.findViewById(R.id.ico);
		// The brand cell takes its text and icon straight from resources rather than from mItems.
		if (position == 0) {
			tv.setText(R.string.fenlei_item_brand);
			image.setImageResource(R.drawable.ico_brand);
		} else {
			FenleiItem item = mItems.get(position-1);
			tv.setText(item.getText());
			// The outer class reads the inner class's private resId field directly instead of
			// using the getter.
			image.setImageResource(item.resId);
		}
		return view;
	}

}
