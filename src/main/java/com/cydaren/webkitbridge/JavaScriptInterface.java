/*
 * Exposes methods to JavaScript in a WebView and turns page calls into a toast or into launches of
 * the goods list and goods detail screens. It also caches the screen width.
 */
package com.cydaren.webkitbridge;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.cydaren.mall.GoodsDetailActivity;
import com.cydaren.mall.GoodsListActivity;
import com.cydaren.model.SearchCondition;

/**
 * 提供给js的接口
 */

public class JavaScriptInterface {
	Context mContext;
	int widthPixels;

	public int getWidthPixels() {
		return widthPixels;
	}
	
	public JavaScriptInterface(Context c) {
		mContext = c;

		// The width is read once, from the default display, at construction. getWidthPixels keeps
		// returning this value even if the display later changes.
		DisplayMetrics metrics=new DisplayMetrics(); 
		WindowManager WM =(WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		WM.getDefaultDisplay().getMetrics(metrics);
		widthPixels= metrics.widthPixels; 
	}
	
	// js callback
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}

	// js callback
	public void searchGoodsByName(String searchTitle,String searchName) {
		// Only the goods name is set on the condition. The title travels as a separate extra for
		// the list screen.
		SearchCondition cond = new SearchCondition();
		cond.goodsName = searchName; 
		
		Intent intent = new Intent(mContext, GoodsListActivity.class);
		intent.putExtra("search_cond", cond);
		intent.putExtra("search_title", searchTitle);
		mContext.startActivity(intent);
	}
	
	// js callback
	public void jumpToGood(String goodsId) {
		// The detail screen reads "goods_id" as a long.
		Intent intent = new Intent(mContext, GoodsDetailActivity.class);
		// Long.parseLong throws NumberFormatException on a non-numeric id, and then no activity is
		// started.
		intent.putExtra("goods_id", Long.parseLong(goodsId));
		mContext.startActivity(intent);
	}

}
