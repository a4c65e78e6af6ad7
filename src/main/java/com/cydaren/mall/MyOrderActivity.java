/*
 * Fetches the order list by posting userId and encrypt to the GET_ODRS URL from settings. handler
 * turns the JSON list into an OrderList through Order.createFrom, and renderOrderList then either
 * sets a MyOrderAdapter or swaps the list for mNoOrderLayout when there are no orders. mOrderLists
 * keeps the orders in reply order, so a tapped position picks its Order. The detail screen is
 * started with request code 0, which onActivityResult matches before it fetches again.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.adapter.MyOrderAdapter;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.Order;
import com.cydaren.model.OrderList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lists the user's orders. A tap opens the order detail, and DO_CANCEL from there reloads the
 * list.
 */
public class MyOrderActivity extends LoadingListActivity {
	private static final String TAG = "CYDAREN_MyOrderActivity";
	/**
	 * Null until the first successful reply; each successful reply replaces it completely.
	 */
	private OrderList mOrderLists;
	private View mNoOrderLayout;
	
	@Override
	void onLoadCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.my_order_activity);
		
		// This starts sign-in but does not return, so the rest of this setup still runs
		// underneath.
		if(!app.bLogined)
			goSigninActivity();
		
		final TextView tvTitle = (TextView)findViewById(R.id.textTitle);
		tvTitle.setText(R.string.my_odr_title);
		
		mNoOrderLayout = findViewById(R.id.no_order_layout);
		mNoOrderLayout.setVisibility(View.GONE);
		
		final View goShopping = findViewById(R.id.btn_go_shopping);
		goShopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyOrderActivity.this, FenleiActivity.class);
				startActivity(intent);
				// finish removes this screen, so Back from the category screen does not come back
				// here.
				finish();
			}
		});
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Order odr = mOrderLists.orders.get(position);
    	final Intent intent = new Intent(this, OrderDetailActivity.class);
    	intent.putExtra("orderCode", odr.orderCode);
    	// Request code 0 is the value onActivityResult checks.
    	startActivityForResult(intent, 0);
	}
	
	@Override
	void startProgressTaskThread() {
		requestOrders();
	}
	
	private void requestOrders() {
		String url = settings.getString("GET_ODRS", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("userId", app.userId));  
		params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));  
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}
		// No tag is passed, and handler treats every successful reply as an order list.
		new HttpRequestThread(handler, request).start();
	}
	
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every reply, so it also dismisses the dialog that onActivityResult shows.
			hideProgressDialog();
			if(!ActivityHelper.checkError(MyOrderActivity.this, msg.what, null))
				return;

			switch(msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
				String jsonStr = (String)msg.obj;					
				final JSONObject obj = ActivityHelper.parseJSON(MyOrderActivity.this, jsonStr, null);
				if(obj != null) {
					// A non-zero errorCode leaves whatever is already on screen.
					if(obj.getLong("errorCode") == 0) {
						final JSONArray list = obj.getJSONArray("list");
						mOrderLists = toOrderList(list);
						renderOrderList();
					}
				}
			}
		}
	};
	
	private OrderList toOrderList(JSONArray list) {
		OrderList orderList = new OrderList();
		// Each JSON element becomes one Order, in the same order as the reply.
		for(int i=0;i<list.size();++i) {
			final JSONObject jodr = list.getJSONObject(i); 
			Order order = Order.createFrom(jodr);
			orderList.orders.add(order);
		}
		return orderList;
	}
	
	private void renderOrderList() {
		// With no orders, the ListView is hidden and the empty-state layout with its shopping
		// button is shown instead.
		if(mOrderLists.orders.size() > 0) {
			setListAdapter(new MyOrderAdapter(this, mOrderLists));
		}
		else {
			getListView().setVisibility(View.GONE);
			mNoOrderLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void goSigninActivity() {
		final Intent intent = new Intent(this, SigninActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		  
		CLog.v(TAG, "requestCode:"+requestCode+" resultCode:"+resultCode);
		
		// Any other result, such as returning with Back, keeps the current list without a reload.
		if(requestCode == 0 && resultCode == OrderDetailActivity.DO_CANCEL) {
			requestOrders();
			// The dialog is shown after the request starts, and handler hides it when the reply
			// arrives.
			showProgressDialog();
		}
	}
}
