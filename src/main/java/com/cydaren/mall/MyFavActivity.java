/*
 * Shows the signed-in user's favourite goods and lets the user delete them one at a time.
 * startProgressTaskThread posts userId and encrypt to the GET_FAV URL taken from settings. The
 * reply reaches handler, which keeps the JSON list in mFavs and then either shows ivNoFav when the
 * list is empty or has renderList turn it into SimpleAdapter rows. Tapping a row opens
 * GoodsDetailActivity for that entry's id. A row's delete button calls onPositionClick, which,
 * after the user confirms, posts DEL_FAV, removes the entry from mFavs and rebuilds every row.
 * mFavs and mAdapterData must stay in the same order, because list positions index both.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.AsyncBitmapWrapper;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.IPositionClick;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.mall.util.PositionButtonWrapper;
import com.cydaren.mall.util.ShopcartAsyncBitmapViewBinder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class MyFavActivity extends LoadingListActivity 
	implements IPositionClick {
	
	/**
	 * Request tags handed to HttpRequestThread and read back from msg.arg1, so the one shared
	 * handler can tell a fetch reply from a delete reply.
	 */
	private static final int GET_FAV_TAG = 0;
	private static final int DEL_FAV_TAG = 1;
	
	ImageView ivNoFav; 
	private SimpleAdapter mAdapter;
    /**
     * One map per row, rebuilt in mFavs order by renderList; each map also carries the entry's
     * database id under dbid, which no view binds but onPositionClick searches.
     */
    private ArrayList<Map<String, Object>> mAdapterData = new ArrayList<Map<String, Object>>();
    /**
     * One downloader shared by every AsyncBitmapWrapper this screen creates.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
    /**
     * Last list received from the server, edited in place when an entry is deleted; list positions
     * index straight into it.
     */
    private JSONArray mFavs;
	@Override
	void onLoadCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.my_fav_activity);
		
		final TextView tvTitle = (TextView)findViewById(R.id.textTitle);
		tvTitle.setText(R.string.my_fav_title);
		
		ivNoFav = (ImageView)findViewById(R.id.iv_no_fav);
		// Stays hidden until a fetch reply or a delete leaves no favourites.
		ivNoFav.setVisibility(View.GONE);
	}
	
	@Override
	void startProgressTaskThread() {
		requestFavs();
	}
	
	private void requestFavs() {
		String url = settings.getString("GET_FAV", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("userId", app.userId));  
		params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));  
		// If encoding fails, only a log line is written and the request still starts, without a
		// form body.
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}
		// The reply is handled on the thread that created handler, tagged GET_FAV_TAG.
		new HttpRequestThread(handler, request, GET_FAV_TAG).start();
	}
	
	private void requestDelFav(String comId) {
		String url = settings.getString("DEL_FAV", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("userId", app.userId));  
		params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
		// comId is the entry's database id as a decimal string, supplied by onPositionClick.
		params.add(new BasicNameValuePair("comid", comId)); 
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}
		// The delete reply only passes through the dismiss and checkError steps in handler; the
		// local list has already been updated by then.
		new HttpRequestThread(handler, request, DEL_FAV_TAG).start();
	}
	
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply, error or not, dismisses the progress dialog first; a false return from
			// checkError ends handling there.
			hideProgressDialog();
			if(!ActivityHelper.checkError(MyFavActivity.this, msg.what, null))
				return;

			switch(msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
				int tag = msg.arg1;
				// Only the fetch reply is parsed, so a DEL_FAV_TAG reply stops after the error
				// check.
				if(tag == GET_FAV_TAG) {
					String jsonStr = (String)msg.obj;					
					final JSONObject obj = ActivityHelper.parseJSON(MyFavActivity.this, jsonStr, null);
					if(obj != null) {
						// A non-zero errorCode leaves the screen unchanged.
						if(obj.getLong("errorCode") == 0) {
							final JSONArray list = obj.getJSONArray("list");
							mFavs = list;
							// An empty list shows the placeholder image and sets no adapter.
							if(mFavs.size() == 0) {
								ivNoFav.setVisibility(View.VISIBLE);
							} 
							else {
								renderList(list);
							}
						}
					}
				}
			}
		}
	};
	
	private void renderList(JSONArray list) {
		// Cleared first so that a rebuild after a delete replaces the old rows instead of
		// appending to them.
		mAdapterData.clear();
		for(int i=0;i<list.size();++i) {
			final JSONObject g = list.getJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", g.getString("name"));
			// The raw price string is inserted into the fmt_yuan string resource.
			map.put("price", getString(R.string.fmt_yuan, g.getString("price")));
			map.put("pic", new AsyncBitmapWrapper(g.getString("pic"), imageDownloader));
			// The row index i travels with its delete button and comes back as the position in
			// onPositionClick. Every change rebuilds all rows, so the index keeps matching mFavs:
			// with three favourites, deleting index 0 rebuilds the former rows 1 and 2 as 0 and 1.
			map.put("btn", new PositionButtonWrapper(i, this));
			map.put("saleStat", g.getString("saleStat"));
			map.put("dbid", g.getLong("id"));
			
			mAdapterData.add(map);
		}
		// The key array maps one-to-one onto the view id array; dbid is not listed, so it is never
		// shown.
		mAdapter = new SimpleAdapter(this, mAdapterData,
				R.layout.my_fav_goods_item, new String[]{"name","price", "pic", "saleStat", "btn"},
				new int[]{R.id.nameTextView, R.id.priceTextView, R.id.goodsImageView, R.id.saleStatTextView,
						R.id.btnDelete});
		// The AsyncBitmapWrapper and PositionButtonWrapper values are not types that SimpleAdapter
		// binds by default, so they depend on this binder.
		mAdapter.setViewBinder(new ShopcartAsyncBitmapViewBinder());
		setListAdapter(mAdapter);
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The position is used directly as an mFavs index, which works because renderList builds
		// rows in mFavs order.
		final long goods_id = mFavs.getJSONObject(position).getLongValue("id");
    	final Intent intent = new Intent(this, GoodsDetailActivity.class);
    	intent.putExtra("goods_id", goods_id);
    	startActivity(intent);
	}
	
	@Override
	public void onPositionClick(int position) {
		// Because the dialog is not cancelable, it closes only through one of its two buttons, and
		// the negative button does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.shopcart_del_hint))
		       .setCancelable(false)
		       .setNegativeButton(getString(R.string.shopcart_del_no), 
		    		   new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       })
		       .setPositiveButton(getString(R.string.shopcart_del_yes), 
		    		   new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Finds the row whose dbid equals the chosen entry's id; if findpos stays
		        	   // -1, nothing is sent or removed.
		        	   int findpos = -1;
		        	   final JSONObject g = mFavs.getJSONObject(position);
		        	   final long dbid = g.getLong("id");
		        	   for(int i=0;i<mAdapterData.size();++i) {
		        		   final Map<String, Object> map = mAdapterData.get(i);
		        		   final long i_dbid = (Long) map.get("dbid");
		        		   if(dbid == i_dbid) {
		        			   findpos = i;
		        			   break;
		        		   }
		        	   }
		        	   if(findpos != -1) {
		        		   // The delete request is sent and the entry is dropped locally at once,
		        		   // without waiting for the server's reply.
		        		   requestDelFav(Long.toString(dbid));
		        		   mFavs.remove(g);
		        		   // The rebuild renumbers every button's position to match the shortened
		        		   // mFavs.
		        		   renderList(mFavs);
		        		   
		        		   if(mFavs.size() == 0) {
								ivNoFav.setVisibility(View.VISIBLE);
		        		   }
		        	   }
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
}
