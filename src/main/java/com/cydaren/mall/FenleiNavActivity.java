/*
 * Shows one level of a product category tree and lets the user walk down it.
 * startProgressTaskThread requests the children of the category whose code and name came in the
 * launching intent. The handler either lists those children or, when the server marks the category
 * as a leaf, jumps straight to its goods list. Tapping a row opens a goods list or another
 * instance of this screen, and each time the same SearchCondition is carried forward with its
 * category code overwritten.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FenleiNavActivity extends LoadingListActivity {
	private static final String TAG = "CYDAREN_FenleiNavActivity";
	String mCateCode;
	String mCateName;
	/**
	 * Search state from the caller; its catCode is overwritten before it is passed on in the next
	 * intent.
	 */
	SearchCondition mCond;

	/**
	 * Children from the last response. Rows are built from it in the same order, so row position i
	 * is entry i.
	 */
	JSONArray mCategory;
	
	// 分类列表请求结果的handler
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			hideProgressDialog();
			
			if ( ! ActivityHelper.checkError(FenleiNavActivity.this, msg.what, null) )
				return;
			
			switch (msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
				String jsonStr = (String)msg.obj;
				JSONObject obj = ActivityHelper.parseJSON(FenleiNavActivity.this, jsonStr, null);
				if (obj == null) {
					return;
				}
				
				if (obj.getLong("errorCode").longValue() != 0L) {
					return;
				}
				
				// Any isLeaf value other than the string "false" counts as a leaf here, and this
				// screen's own code and name are used for the goods list.
				if ( ! obj.getString("isLeaf").equals("false")) {
					// 叶子分类直接进入商品列表
					goGoodsList(mCateCode, mCateName);
					break;
				}
				
				mCategory = obj.getJSONArray("list");
				ArrayList<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
                for (int i=0; i < mCategory.size(); i++) {
                	JSONObject o = mCategory.getJSONObject(i);
                	Map<String, Object> map = new HashMap<String, Object>(); 
                	// Only catName is shown; the row's code is read back from mCategory by
                	// position when the row is tapped.
                	map.put("text", o.getString("catName"));
                	contents.add(map);
                }
                SimpleAdapter adapter = new SimpleAdapter(FenleiNavActivity.this, contents, 
                		R.layout.common_list_item, new String[]{"text"}, 
                		new int[]{R.id.textView});
                
                setListAdapter(adapter);
                adapter.notifyDataSetChanged();
				break;			
			default:
				break;
			}
			
		}
	};	
	
	@Override
	void onLoadCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.fenlei_nav_activity);
		
		navSelected = ActivityHelper.NAV_SEL_FENLEI;
		
		// get category code  , category name
		Intent intent = getIntent();
		mCateCode = intent.getStringExtra("code");
		mCateName = intent.getStringExtra("name");
		
		mCond = (SearchCondition)intent.getSerializableExtra("search_cond");
		
		TextView titleText = (TextView)findViewById(R.id.textTitle);
		titleText.setText(mCateName);
	
	}
	
	@Override
	void startProgressTaskThread()
	{
		String url = settings.getString("GET_CATEGORY", "") + "&cateCode=" + mCateCode;
		CLog.v(TAG, "search:" + url);
		
		// The thread gets the app's shared apiCache and posts its result to handler.
		HttpRequestThread t = new HttpRequestThread(app.apiCache, handler, url);
		t.setCacheExpireTime(500);
		t.start();
	}	
	
	private void goGoodsList(String cateCode, String searchTitle) {
        Intent intent = new Intent(this, GoodsListActivity.class);
        mCond.catCode = cateCode;
        intent.putExtra("search_title", searchTitle);
        intent.putExtra("search_cond", mCond);
        this.startActivity(intent);			
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		JSONObject obj = mCategory.getJSONObject(position);
		
		String code = obj.getString("code");
		String name = obj.getString("catName");
		
		// catCode is set before the branch, so both the goods list and the next category screen
		// receive the tapped code.
		mCond.catCode = code;
		
		// Here only the exact string "true" is a leaf; any other value opens another category
		// screen one level down with the same mCond.
		if (obj.getString("isLeaf").equals("true")) {
			goGoodsList(code, name);
		} else {
			Intent intent = new Intent(this, FenleiNavActivity.class);
			intent.putExtra("code", code);
			intent.putExtra("name", name);
			intent.putExtra("search_cond", mCond);
			this.startActivity(intent);
		}
	}
}
