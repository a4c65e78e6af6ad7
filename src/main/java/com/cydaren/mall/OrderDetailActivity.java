/*
 * Shows one order's details fetched from the server and, while the order's state is 1, offers to
 * cancel it. onLoadCreate reads the "orderCode" extra and binds the views. The overridden
 * startProgressTaskThread posts the fetch, and requestCancelOrder posts the cancel. Both replies
 * come back to one handler, which tells them apart by the tag in msg.arg1. A fetch reply fills the
 * screen through renderOrder. A successful cancel returns DO_CANCEL to the caller and closes the
 * screen.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mobclick.android.MobclickAgent;
import com.cydaren.controls.ListLinearLayout;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.AsyncBitmapWrapper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.mall.util.ShopcartAsyncBitmapViewBinder;
import com.cydaren.model.Order;
import com.cydaren.model.OrderItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class OrderDetailActivity extends LoadingActivity {
	private static final String TAG = "CYDAREN_OrderDetailActivity";
	
	/**
	 * Each request passes one of these tags to HttpRequestThread, and the handler reads it back
	 * from msg.arg1, so the two values must stay distinct.
	 */
	private static final int GET_ORDER_TAG = 0;
	private static final int CANCEL_ORDER_TAG = 1;

	/**
	 * Result code set just before finish() after a successful cancel, so the calling screen can
	 * tell the order was cancelled.
	 */
	public static final int DO_CANCEL = 1;
	
	/**
	 * Null if the starting intent carried no "orderCode" extra. It is sent with both requests and
	 * passed on to the delivery screen.
	 */
	private String mOrderCode;
	
	/**
	 * The title bar's right button, reused as the cancel button. renderOrder shows and wires it
	 * only for orders with stat 1.
	 */
	private TextView cancelBtn;

	/* order */
	private TextView tvOrderCode;
	private TextView tvOrderStat;
	private TextView tvOrderDT;
	private TextView tvOrderPayMode;
	private TextView tvOrderDstMode;

	/* address */
	private TextView tvAddrName;
	private TextView tvAddr;
	private TextView tvAddrMobile;

	/**
	 * One downloader shared by every goods row's AsyncBitmapWrapper.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	/* goods_list */
	private ListLinearLayout goodsContainer;

	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_order_detail);
		// Read here, before any request is built, because both requests and the delivery button
		// use it.
		mOrderCode = getIntent().getStringExtra("orderCode");

		((TextView) findViewById(R.id.textTitle)).setText(R.string.odr_detail_title);

		cancelBtn = (TextView) findViewById(R.id.title_right_btn);

		/* order */
		tvOrderCode = (TextView) findViewById(R.id.txt_orderCode);
		tvOrderStat = (TextView) findViewById(R.id.txt_orderStat);
		tvOrderDT   = (TextView) findViewById(R.id.txt_orderDT);
		tvOrderPayMode  = (TextView) findViewById(R.id.txt_orderPayMode);
		tvOrderDstMode	= (TextView) findViewById(R.id.txt_orderDstMode);

		/* address */
		tvAddrName = (TextView) findViewById(R.id.addr_name);
		tvAddr = (TextView) findViewById(R.id.addr_detail);
		tvAddrMobile = (TextView) findViewById(R.id.addr_mobile);

		/* goods_list */
		goodsContainer = (ListLinearLayout) findViewById(R.id.goods_list);

		// Opens the delivery screen for the same order code.
		View btn_view_delivery = findViewById(R.id.btn_view_delivery);
		btn_view_delivery.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderDetailActivity.this, MyOrderDeliveryActivity.class);
				intent.putExtra("orderCode", mOrderCode);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void startProgressTaskThread() {

		// The endpoint comes from settings under "GET_ODR", with an empty string if the key is
		// missing.
		String url = settings.getString("GET_ODR", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", app.userId));
		params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
		params.add(new BasicNameValuePair("orderCode", mOrderCode));

		// If UTF-8 encoding fails, only a log line is written, and the request thread below is
		// started either way.
		try{
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}catch(UnsupportedEncodingException e){
			Log.e("CYDAREN", e.getMessage());
		}

		// No progress dialog is shown here; the handler's hideProgressDialog call runs on every
		// reply anyway.
		new HttpRequestThread(handler, request, GET_ORDER_TAG).start();
	}

	/**
	 * Builds the same userId/encrypt/orderCode form as the fetch, but posts it to the
	 * "CANCEL_ORDER" endpoint with the cancel tag.
	 */
	private void requestCancelOrder(){
		String url = settings.getString("CANCEL_ORDER", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", app.userId));
		params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
		params.add(new BasicNameValuePair("orderCode", mOrderCode));

		try{
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}catch(UnsupportedEncodingException e){
			Log.e("CYDAREN", e.getMessage());
		}

		new HttpRequestThread(handler, request, CANCEL_ORDER_TAG).start();
		// The handler hides this dialog as its first step for any reply, error or not.
		showProgressDialog();
	}

	/**
	 * Created on the activity's thread, so replies are handled where the views may be touched.
	 */
	final Handler handler = new Handler(){
		public void handleMessage(Message msg){
			hideProgressDialog();
			// checkError decides whether the message is a usable reply; when it returns false,
			// nothing more is done.
			if(! ActivityHelper.checkError(OrderDetailActivity.this, msg.what, null)) return;
			// Only a successful reply is handled. arg1 then tells the order fetch (GET_ORDER_TAG)
			// from the cancel reply (CANCEL_ORDER_TAG).
			switch(msg.what){
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
					int tag = msg.arg1;
					if(tag == GET_ORDER_TAG){
						String jsonStr =  (String) msg.obj;
						JSONObject obj = ActivityHelper.parseJSON(OrderDetailActivity.this, jsonStr, null);
						// If the reply fails to parse, nothing is rendered. A nonzero errorCode on
						// a fetch is likewise ignored without a message.
						if(obj == null) break;
						long errorCode = obj.getLong("errorCode");
						if(errorCode == 0){
							Order order = Order.createFrom(obj);		
							renderOrder(order);
						}				
					}else if(tag == CANCEL_ORDER_TAG){
						// The analytics event is recorded for every cancel reply, before parsing,
						// whether or not the cancel succeeded.
						MobclickAgent.onEvent(OrderDetailActivity.this, "cancel_order");
						String jsonStr =  (String) msg.obj;
						JSONObject obj = ActivityHelper.parseJSON(OrderDetailActivity.this, jsonStr, null);
						if(obj == null) break;
						long errorCode = obj.getLong("errorCode");
						if(errorCode == 0){
							// setResult must come before finish() for the caller to receive
							// DO_CANCEL.
							setResult(DO_CANCEL);
							finish();
						}else{
							ActivityHelper.popupAlert(OrderDetailActivity.this, "取消订单失败！");
						}
					}
			}
		}
	};

	/**
	 * Copies an Order into the views and rebuilds the whole goods list on each call.
	 */
	private void renderOrder(Order order) {
		CLog.v(TAG, "order state:" + order.stat);

		// State 1 is the only state that offers cancelling; every other state hides the button.
		if (order.stat == 1) {
			cancelBtn.setText(R.string.odr_detail_btn_cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestCancelOrder();
				}
			});
			cancelBtn.setVisibility(View.VISIBLE);
		} else {
			cancelBtn.setVisibility(View.GONE);
		}

		/* order detail */
		tvOrderCode.setText(order.orderCode);
		tvOrderStat.setText(order.statText);
		tvOrderDT.setText(order.orderDT);
		tvOrderPayMode.setText(order.payModeText);
		tvOrderDstMode.setText(order.dstModeText);

		/* address */
		tvAddrName.setText(order.rcvrName);
		// Area and street address are joined with one space.
		tvAddr.setText(order.rcvrArea + " " + order.rcvrAddr);
		tvAddrMobile.setText(order.rcvrMobile);


		/* goods list */
		ArrayList<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();
		// Each OrderItem becomes one adapter row keyed name/price/size/count/pic. Price, size and
		// count are formatted through string resources.
		for (int i = 0; i < order.items.size(); i++) {
			OrderItem item = order.items.get(i);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", item.comName);
			map.put("price", getString(R.string.fmt_yuan, item.onePr));
			map.put("size", getString(R.string.shopcart_txt_item_size, item.trueSize));
			map.put("count", getString(R.string.fmt_jian, item.comCount));
			// The picture is wrapped with the shared downloader; the view binder set below is what
			// fills goodsImageView from this entry.
			map.put("pic", new AsyncBitmapWrapper(item.pic, imageDownloader));

			adapterData.add(map);
		}
		// The key array and the view id array are matched by position: name→nameTextView,
		// price→priceTextView, size→sizeTextView, count→numTextView, pic→goodsImageView.
		SimpleAdapter adapter = new SimpleAdapter(this, adapterData,
			R.layout.order_confirm_goods_item, new String[] {"name", "price", "size", "count", "pic"},
			new int[] { R.id.nameTextView, R.id.priceTextView, R.id.sizeTextView,
				R.id.numTextView, R.id.goodsImageView });
		adapter.setViewBinder(new ShopcartAsyncBitmapViewBinder());
		goodsContainer.setAdapter(adapter);
	}

}
