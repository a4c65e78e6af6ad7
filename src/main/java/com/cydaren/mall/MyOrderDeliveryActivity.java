/*
 * Shows the courier firm and tracking number for one order. onLoadCreate stores the order code
 * from the launching intent and looks up the two TextViews. startProgressTaskThread posts that
 * code, with userId and encrypt, to the GET_ORDER_DELIVERY URL. handler then writes FastName and
 * FastCode from a successful reply into the views. Both the stored code and the view fields come
 * from onLoadCreate, so it has to run before the request and its reply.
 */
package com.cydaren.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.HttpRequestThread;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class MyOrderDeliveryActivity extends LoadingActivity {
	private static final String TAG = "CYDAREN_MyOrderDeliveryActivity";
	private String mOrderCode;
	private TextView tvFirm;
	private TextView tvNumber;
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.my_order_delivery);
		
		// The order to look up comes from the "orderCode" extra of the launching intent.
		mOrderCode = getIntent().getStringExtra("orderCode");
		
		final TextView tvTitle = (TextView)findViewById(R.id.textTitle);
		tvTitle.setText(R.string.odr_delivery_title);
		tvFirm = (TextView)findViewById(R.id.txt_delivery_firm);
		tvNumber = (TextView)findViewById(R.id.txt_delivery_number);
	}
	@Override
	protected void startProgressTaskThread() {
		requestDelivery();
	}
	
	private void requestDelivery() {
		String url = settings.getString("GET_ORDER_DELIVERY", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("userId", app.userId));  
		params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));  
		params.add(new BasicNameValuePair("orderCode", mOrderCode));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}
		// No tag is passed, because this screen sends only one kind of request.
		new HttpRequestThread(handler, request).start();
	}
	
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The progress dialog is dismissed for every reply; if checkError returns false,
			// nothing else happens.
			hideProgressDialog();
			if(!ActivityHelper.checkError(MyOrderDeliveryActivity.this, msg.what, null))
				return;

			switch(msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
				String jsonStr = (String)msg.obj;					
				final JSONObject obj = ActivityHelper.parseJSON(MyOrderDeliveryActivity.this, jsonStr, null);
				if(obj != null) {
					// A non-zero errorCode leaves both views with whatever the layout defines.
					if(obj.getLong("errorCode") == 0) {
						tvFirm.setText(obj.getString("FastName"));
						tvNumber.setText(obj.getString("FastCode"));
					}
				}
				break;
			}
		}
	};
}
