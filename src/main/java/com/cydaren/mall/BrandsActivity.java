/*
 * Shows brand logos in a grid and opens a goods list filtered by the tapped brand.
 * startProgressTaskThread fetches the brand list through the app's API cache. The handler stores
 * the JSON "list" array in mBrands, and renderBrands builds one grid cell per entry. Logos load
 * asynchronously through one shared ImageDownloader. Grid positions index directly into mBrands,
 * which the click listener reads.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.AsyncBitmapWrapper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.mall.util.ShopcartAsyncBitmapViewBinder;
import com.cydaren.model.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;

public class BrandsActivity extends LoadingActivity {
	private GridView gridView;
	/**
	 * One downloader instance serves every logo cell in the grid.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.brands_activity);
		
		TextView t = (TextView)findViewById(R.id.textTitle);
		t.setText(R.string.brands_title);
		
		
		gridView = (GridView)findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// mBrands is assigned before the adapter is built, so every tappable cell
						// has an entry at the same index.
						JSONObject brand = mBrands.getJSONObject(position);
						int brandId = brand.getIntValue("id");
						String brandName = brand.getString("brand");
						SearchCondition cond = new SearchCondition();
						cond.brand = brandId;
						
						Intent intent = new Intent(BrandsActivity.this, GoodsListActivity.class);
						intent.putExtra("search_cond", cond);
						intent.putExtra("search_title", brandName);
						// The brand filter is hidden because the brand is already fixed by the
						// search condition, while the category filter stays visible.
						intent.putExtra("hide_brand", true);
						intent.putExtra("hide_category", false);
						startActivity(intent);
					}

				});
	}
	
	@Override
	protected void startProgressTaskThread() {
		String api = settings.getString("GET_BRANDS", "");
		HttpRequestThread request = new HttpRequestThread(app.apiCache, handler, api);
		// Cached responses expire after 1000 * 5 = 5000 units, as setCacheExpireTime interprets
		// them.
		request.setCacheExpireTime(1000 * 5);
		request.start();
	}
	
	private JSONArray mBrands;
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			hideProgressDialog();
			if (ActivityHelper.checkError(BrandsActivity.this, msg.what, null) == false) {
				return;
			}
			
			switch (msg.what) {
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
					String result = (String)msg.obj;
					JSONObject json = ActivityHelper.parseJSON(BrandsActivity.this, result, null);
					if (json != null) {
						long error = json.getLong("errorCode");
						// A non-zero errorCode leaves mBrands and the grid unchanged.
						if (error == 0) {
							JSONArray brands = json.getJSONArray("list");
							mBrands = brands;
							renderBrands(brands);
						}
					}
					break;
			}
		}
	};
	
	private void renderBrands(JSONArray brands) {
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < brands.size(); ++i) {
			JSONObject brand = brands.getJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			String pic = brand.getString("logo");
			CLog.v("CYDAREN_B", pic);
			// The wrapper holds the logo URL and the downloader, so the image is fetched when the
			// binder shows the cell rather than here.
			map.put("image", new AsyncBitmapWrapper(pic,  imageDownloader));
			
			lstImageItem.add(map);
		}
		
		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.brands_item,
				new String[] { "image"},
				new int[] { R.id.imageView});
		// The default ImageView binding only accepts resource ids or URI strings, so this binder
		// handles the AsyncBitmapWrapper values.
		saImageItems.setViewBinder(new ShopcartAsyncBitmapViewBinder());
		gridView.setAdapter(saImageItems);
	}
	
}
