/*
 * Lists the user's coupons (Quan) from the server and lets a new coupon code be added. In order
 * mode, the user can also pick a coupon whose spend threshold the shopping cart total meets, and
 * it is returned as the result. onLoadCreate requests the list. The add button posts the typed
 * code. One handler, keyed by the tag in msg.arg1, either rebuilds the whole list or inserts the
 * added coupon at the front. mQuans and mAdapterData are kept in the same order, so a tapped row
 * position indexes the matching Quan.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.Quan;
import com.cydaren.model.ShopcartGoodsList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class QuanSelectActivity extends LoadingListActivity{
	private static final String TAG = "CYDAREN_QuanSelectActivity";

	/**
	 * Tags sent with each request and read back from msg.arg1 in the handler; they must stay
	 * distinct.
	 */
	private static final int GET_QUANS_TAG = 0;
	private static final int ADD_QUAN_TAG = 1;

	/**
	 * ON_RESULT_SELECT_QUAN comes with the chosen coupon in the "quan" extra;
	 * ON_RESULT_CANCEL_SELECT carries no data.
	 */
	public static final int ON_RESULT_SELECT_QUAN = 0; 
	public static final int ON_RESULT_CANCEL_SELECT = 1; 

	/**
	 * From the "orderMode" extra, default true. When false, the cancel button is hidden, the plain
	 * row layout is used and list taps are ignored.
	 */
	private boolean mOrderMode = true;

	/**
	 * Rows backing mAdapter; index i always describes the same coupon as mQuans index i.
	 */
	private ArrayList<Map<String, Object>> mAdapterData = new ArrayList<Map<String, Object>>(); 

	private ArrayList<Quan> mQuans = new ArrayList<Quan>(); 

	private EditText mQuanEdit;
	private SimpleAdapter mAdapter;

	/**
	 * Read once on create; its totalMoney() is what each coupon's forMoney threshold is compared
	 * with.
	 */
	private ShopcartGoodsList shopcartGoods;

	@Override
	void onLoadCreate(Bundle savedInstanceState){
		setContentView(R.layout.quan_select_activity);

		// Without a login, the sign-in screen is started with BACKTO_SHOPCART and this screen
		// finishes.
		if(! app.bLogined){
			goSigninActivity();
		}

		mOrderMode = getIntent().getBooleanExtra("orderMode", true);

		((TextView) findViewById(R.id.textTitle)).setText(R.string.quan_select_title);

		mQuanEdit = (EditText) findViewById(R.id.quanEditText);

		shopcartGoods = mProvider.getShopcartGoods();

		View addQuan  = findViewById(R.id.btn_add_quan);
		addQuan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String number = mQuanEdit.getText().toString();
				// Empty or whitespace-only input only shows an alert; no request is sent.
				if(number.trim().equals("")){
					new AlertDialog.Builder(QuanSelectActivity.this)
						.setMessage(R.string.quan_select_alert_empty).setPositiveButton(R.string.confirm, 
							new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface d, int arg){}
							}
						).show();
				}else{
					String url = settings.getString("ADD_QUAN", "");
					HttpPost request = new HttpPost(url);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", app.userId));
					params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
					params.add(new BasicNameValuePair("quan", number));

					try{
						request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						// The thread is started only once the form entity has been set.
						new HttpRequestThread(handler, request, ADD_QUAN_TAG).start();
					}catch(UnsupportedEncodingException e){
						Log.e("CYDAREN", e.getMessage());
					}

					showProgressDialog();
				}
			}
		});

		View cancelUse  = findViewById(R.id.btn_cancel_use);
		cancelUse.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick (View v){
				setResult(ON_RESULT_CANCEL_SELECT);
				finish();
			}
		});

		if (mOrderMode == false) {
			cancelUse.setVisibility(View.GONE);
		}

		// The list is requested here directly, while startProgressTaskThread stays empty.
		requestGetQuanList();
	}

	@Override
	void startProgressTaskThread(){

	}

	private void requestGetQuanList() {
		String url = settings.getString("GET_QUAN_AVAILABLE", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", app.userId));
		params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));

		try{
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			new HttpRequestThread(handler, request, GET_QUANS_TAG).start();
		}catch(UnsupportedEncodingException e){
			Log.e("CYDAREN", e.getMessage());
		}
	}

	private void goSigninActivity() {
		Intent intent = new Intent(this, SigninActivity.class);
		intent.putExtra("backto", SigninActivity.BACKTO_SHOPCART);
		startActivity(intent);
		finish();
	}

	private final Handler handler = new Handler(){
		public void handleMessage(Message msg){
			hideProgressDialog();
			// When checkError returns false, the reply is dropped after the dialog is hidden.
			if(! ActivityHelper.checkError(QuanSelectActivity.this, msg.what, null)) return;
			// Same scheme as the other screens: a successful reply passes checkError, and arg1 tells
			// the list reply (GET_QUANS_TAG) from the add reply (ADD_QUAN_TAG).
			switch(msg.what){
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
					int tag = msg.arg1;
					if(tag == GET_QUANS_TAG){
						String jsonStr = (String) msg.obj;
						JSONObject obj = ActivityHelper.parseJSON(QuanSelectActivity.this, jsonStr, null);
						if(obj == null) break;
						// A nonzero errorCode leaves the current list as it was.
						if(obj.getLong("errorCode") == 0){
							JSONArray quanList = obj.getJSONArray("list");
							// Replaces mQuans with a fresh list in server order; renderQuanList
							// then rebuilds mAdapterData in that same order.
							mQuans = new ArrayList<Quan>();

							for(int i = 0; i < quanList.size(); i++){
							
								JSONObject o = quanList.getJSONObject(i);

								Quan quan = new Quan();
								quan.type = o.getString("type");
								quan.cardNum = o.getString("cardNum");
								quan.money = o.getString("money");
								quan.forMoney = o.getString("forMoney");
								quan.startTime = o.getString("startTime");
								quan.stopTime = o.getString("stopTime");

								mQuans.add(quan);
							}

							renderQuanList(mQuans);
						}
					}else if (tag == ADD_QUAN_TAG) {
						String jsonStr = (String) msg.obj;
						JSONObject obj = ActivityHelper.parseJSON(QuanSelectActivity.this, jsonStr, null);
						if(obj == null) break;
						if (obj.getLong("errorCode") == 0) {
							String quanAvailable = obj.getString("quanAvailable");
							// quanAvailable is compared as the text "true"; any other value shows
							// the wrong-code alert.
							if (quanAvailable.equals("true")) {
								JSONObject oQuan = obj.getJSONObject("quan");
								Quan quan = new Quan();
								quan.type = oQuan.getString("type");
								quan.cardNum = oQuan.getString("cardNum");
								quan.money = oQuan.getString("money");
								quan.forMoney = oQuan.getString("forMoney");
								quan.startTime = oQuan.getString("startTime");
								quan.stopTime = oQuan.getString("stopTime");

								// 添加到列表
								addNewQuan2List(quan);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(QuanSelectActivity.this);
								builder.setMessage(R.string.quan_select_alert_wrong_code)
									.setPositiveButton(R.string.confirm, 
											new DialogInterface.OnClickListener(){
												public void	onClick(DialogInterface d, int arg) {}
											}
									);	
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					}
			} // switch
		}
	};

	/**
	 * Before a list reply has set mAdapter, the list is shown from mQuans here. A duplicate cardNum
	 * is not added again, but the success toast still shows.
	 */
	private void addNewQuan2List(Quan quan) {
		// Duplicates are detected by a linear scan comparing cardNum.
		boolean existed = false;
		for (int i = 0; i < mQuans.size(); i++) {
			Quan iq = mQuans.get(i);	
			if (iq.cardNum.equals(quan.cardNum)) {
				existed = true;
				break;
			}
		}
		if (!existed) {
			CLog.v(TAG, "add quan 2 first");
			// Inserting at index 0 in both lists keeps them aligned. For example, [A,B] plus C
			// becomes [C,A,B] in both, so tapping row 0 returns C.
			mQuans.add(0, quan);
			HashMap<String, Object> map = quan2AdapterMap(quan);
			mAdapterData.add(0, map);
			if (mAdapter == null)
				renderQuanList(mQuans);
			else
				mAdapter.notifyDataSetChanged();
			// The input is cleared only when the coupon was actually added.
			mQuanEdit.getText().clear();
		}
		Toast.makeText(this, R.string.quan_select_add_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Outside order mode, tapping a row does nothing beyond the base handling.
		if (!mOrderMode) {
			return;
		}

		Quan quan = mQuans.get(position);
		// The threshold is parsed as a float. With forMoney "100", a cart total of 80 shows the
		// cannot-use alert, while a total of 120 returns the coupon.
		float formoney = Float.parseFloat(quan.forMoney);
		if (formoney > shopcartGoods.totalMoney()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.quan_select_alert_cannot_use)
				.setPositiveButton(R.string.confirm, 
						new DialogInterface.OnClickListener(){
							public void	onClick(DialogInterface d, int arg) {}
						}
				);	
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			Intent backData = new Intent();
			// The Quan object itself is put in the result intent under "quan".
			backData.putExtra("quan", quan);
			setResult(ON_RESULT_SELECT_QUAN, backData);
			finish();
		}
	}

	/**
	 * Turns one coupon into a row map. Money and threshold go through fmt_yuan, and the validity
	 * text is startTime, then the quan_select_zhi string, then stopTime.
	 */
	private HashMap<String, Object> quan2AdapterMap(Quan quan) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("number", quan.cardNum);
		map.put("mianzhi", getString(R.string.fmt_yuan, quan.money));
		map.put("formoney", getString(R.string.fmt_yuan, quan.forMoney));
		map.put("expire", quan.startTime + getString(R.string.quan_select_zhi)
				+ quan.stopTime);
		return map;
	}

	/**
	 * Refills mAdapterData from the given list and creates a new adapter on every call. The row
	 * layout depends on mOrderMode.
	 */
	private void renderQuanList(ArrayList<Quan> quans){
		mAdapterData.clear();

		for (int i = 0; i < quans.size(); i++) {
			Quan quan = quans.get(i);		
			HashMap<String, Object> map = quan2AdapterMap(quan);
			mAdapterData.add(map);
		}

		int itemLayout;

		if (mOrderMode) {
			itemLayout = R.layout.quan_select_odr_item;
		} else {
			itemLayout = R.layout.quan_select_item;
		}

		// Keys and view ids are matched by position: number, mianzhi, formoney and expire map to
		// their four views in that order.
		mAdapter = new SimpleAdapter(this, mAdapterData, itemLayout,
			new String[] { "number", "mianzhi", "formoney", "expire" },
			new int[] { R.id.quan_number, R.id.mianzhi, R.id.formoney, R.id.expire_date });
		setListAdapter(mAdapter);
	}
}
