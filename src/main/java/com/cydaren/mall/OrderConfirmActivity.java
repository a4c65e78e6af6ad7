/*
 * Order confirmation screen: it lists the cart's goods, asks the server to price the order, and
 * then submits the order with a delivery address. The flow starts in onStart, which hides the
 * address areas and the submit button and calls requestCal. The reply comes back to handler tagged
 * CAL_MONEY_TAG. handler fills in the totals, shows either the saved address (view mode) or the
 * address form (edit mode), and reveals the submit button. Submitting calls requestMakeOrder with
 * mAddr, and a successful reply clears the cart and opens OrderSuccessActivity. The coupon and
 * address pickers return through onActivityResult, and a coupon change triggers a new requestCal.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.mobclick.android.MobclickAgent;
import com.cydaren.controls.ListLinearLayout;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.AsyncBitmapWrapper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.mall.util.ShopcartAsyncBitmapViewBinder;
import com.cydaren.mall.util.ValidateHelper;
import com.cydaren.model.Quan;
import com.cydaren.model.ShopcartGoods;
import com.cydaren.model.ShopcartGoodsList;
import com.cydaren.model.ShouhuoAddr;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fields app, settings and mProvider used throughout are inherited, and onLoadCreate and
 * startProgressTaskThread are this screen's hooks into LoadingActivity.
 */
public class OrderConfirmActivity extends LoadingActivity {
	private static final String TAG = "CYDAREN_OrderConfirmActivity";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int GO_QUAN_REQUEST = 0;
	private static final int GO_ADDR_REQUEST = 1;
	/**
	 * Tags handed to HttpRequestThread and read back from msg.arg1 in handler, to tell the totals
	 * reply from the order reply. They share values with the request codes above but travel on a
	 * separate channel.
	 */
	private static final int CAL_MONEY_TAG = 0;
	private static final int MAKE_ORDER_TAG = 1;
	
	/**
	 * One downloader shared by every AsyncBitmapWrapper built in renderListView.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();	
	private ListLinearLayout mListLayout;
	private ShopcartGoodsList mShopcartGoods;
	private TextView mNeedPayTextView;
	private TextView mXjTotalMoneyTextView;
	private TextView mShuliangTextView;
	private TextView mYouhuiMoneyTextView;
	private TextView mQuanTextView;
	/**
	 * Null means no coupon. When set, its cardNum is sent as "quan" in both requestCal and
	 * requestMakeOrder.
	 */
	private Quan mUserSelectQuan;
	/**
	 * The address sent with the order. It is set from the server's default only while still null,
	 * from AddrSelectActivity's result, or by validateInput from the form.
	 */
	private ShouhuoAddr mAddr;
	private View mViewModeAddrLayout;
	private View mEditModeAddrLayout;
	private TextView mViewModeAddrName;	
	private TextView mBalanceTextView;//您当前账户可用余额为:（余额）
	private TextView mViewModeAddrDetail;
	private TextView mViewModeAddrMobile;
	
	private View itemAccountBal;
	private TextView mAccountBalTextView;//使用账户余额支付（余额）
	private CheckBox use_account_balance;
	
	private EditText mNameEdit;
	private EditText mMobileEdit;
	private EditText mDetailEdit;
	private EditText mEmailEdit;
	
	private TextView mShengSpinner;//省
	private TextView mShiSpinner;//市
	private TextView mQuSpinner;//区
	
	private String mSelectSheng;
	/**
	 * mShengId and mShengList come from one Pair and are indexed together, so a dialog position
	 * picks both the name and the id used to load cities.
	 */
	private Long[] mShengId;
	private String[] mShengList;
	/**
	 * The mLastSel values are the checked positions for the single-choice dialogs, where -1 checks
	 * nothing. They are reset to -1 whenever a higher level changes.
	 */
	private int mLastSelSheng = -1;
	private String mSelectShi;
	private Long[] mShiId;
	private String mShiList[];
	private int mLastSelShi = -1;
	private String mSelectQu;
	private String[] mQuList;
	private int mLastSelQu = -1;

	private View btnSubmit;
	
	private TextView acountBalanceTV;
	/**
	 * True means submit uses mAddr as is; false means validateInput must pass and build mAddr
	 * first. Each successful totals reply sets it from "hasAddr".
	 */
	private boolean bAddrViewMode = true;
	//账户余额
	private float accountBalance = 0;
	//需要支付
	private float mNeedPay = 0;
	//使用账户余额后需要支付金额
	private float mNeedPay_useAcountBal = 0;
	
	/**
	 * Runs once to find views, set up the province picker, render the cart list and wire the click
	 * handlers. If the user is not logged in, goSigninActivity starts sign-in and finishes, but
	 * the rest of this setup still runs in this call.
	 */
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.order_confirm_activity);
		if (!app.bLogined) {
			goSigninActivity();
		}
		mShuliangTextView = (TextView) findViewById(R.id.txt_shuliang);
		mXjTotalMoneyTextView = (TextView) findViewById(R.id.txt_pay_money);
		mYouhuiMoneyTextView = (TextView) findViewById(R.id.txt_youhui_money);
		mNeedPayTextView = (TextView) findViewById(R.id.txt_need_pay);
		
		mAccountBalTextView = (TextView) findViewById(R.id.txt_account_balance);
		mBalanceTextView = (TextView) findViewById(R.id.balanceTextView);
		
		acountBalanceTV = (TextView) findViewById(R.id.acountBalanceTV);
		
		//账户余额 勾选框
		use_account_balance = (CheckBox) findViewById(R.id.use_account_balance);
		itemAccountBal = findViewById(R.id.item_account_balance);
		
		mViewModeAddrName = (TextView) findViewById(R.id.addr_name_textview);
		mViewModeAddrDetail = (TextView) findViewById(R.id.addr_detail_textview);
		mViewModeAddrMobile = (TextView) findViewById(R.id.addr_mobile_textview);
		mNameEdit = (EditText) findViewById(R.id.edit_name);
		mMobileEdit = (EditText) findViewById(R.id.edit_mobile);
		mDetailEdit = (EditText) findViewById(R.id.edit_detail);
		mEmailEdit = (EditText) findViewById(R.id.edit_email);		
		mShengSpinner = (TextView) findViewById(R.id.spinner_sheng);
		mShiSpinner = (TextView) findViewById(R.id.spinner_shi);
		mQuSpinner = (TextView) findViewById(R.id.spinner_qu);
		// Must come after the three spinner views are assigned, since it disables and wires them.
		initEditShouhuoAddr();		
		mQuanTextView = (TextView) findViewById(R.id.quanTextView);
			
		mListLayout = (ListLinearLayout) findViewById(R.id.goods_list);
		
		((TextView)findViewById(R.id.textTitle)).setText(R.string.odr_con_title);
		
		// The cart is read once here; both requests and the list use this same object.
		mShopcartGoods = mProvider.getShopcartGoods();
		renderListView(mShopcartGoods);
		
		btnSubmit = findViewById(R.id.btn_huodaofukuan);
		btnSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// In view mode mAddr already holds the address. In edit mode validateInput both
				// checks the form and sets mAddr, so the order is sent only when it returns true,
				// and the analytics event is logged only when a request goes out.
				if (bAddrViewMode) {
					requestMakeOrder();	
					//友盟自定义事件
					MobclickAgent.onEvent(OrderConfirmActivity.this, "makeOrderRequest");
				}
				else if (validateInput()) {
					requestMakeOrder();	
					//友盟自定义事件
					MobclickAgent.onEvent(OrderConfirmActivity.this, "makeOrderRequest");
				}
			}
		});
		// Opens the coupon picker; its answer is handled under GO_QUAN_REQUEST.
		View useQuanClick = findViewById(R.id.item_use_quan);
		useQuanClick.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderConfirmActivity.this, QuanSelectActivity.class);
				startActivityForResult(intent, GO_QUAN_REQUEST);
			}
		});		
		mViewModeAddrLayout = findViewById(R.id.item_change_addr);
		mViewModeAddrLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				//转入地址选择界面
				Intent intent = new Intent(OrderConfirmActivity.this,
						AddrSelectActivity.class);
				// This layout is only made visible after the totals reply has ensured mAddr is
				// set, so the current address id is available to mark in the picker.
				intent.putExtra("addrId", mAddr.id);
				startActivityForResult(intent, GO_ADDR_REQUEST);
	
			}			
		});
		// Tapping anywhere in the row flips the checkbox and recomputes the payable amount.
		// requestMakeOrder later reads the same checkbox to send isAccountPay.
		itemAccountBal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				if(use_account_balance.isChecked()){
					use_account_balance.setChecked(false);
					setPayAccount(false);
				}
				else{
					use_account_balance.setChecked(true);
					setPayAccount(true);
				}
			}			
		});
		
	
		mEditModeAddrLayout = findViewById(R.id.addr_input_layout);
		// Everything needed to submit stays hidden until a successful totals reply decides which
		// address mode to show.
		mViewModeAddrLayout.setVisibility(View.GONE);
		mEditModeAddrLayout.setVisibility(View.GONE);
		btnSubmit.setVisibility(View.GONE);
	}
	/**
	 * The "backto" extra tells sign-in which screen to return to, and finish removes this screen
	 * from the stack.
	 */
	private void goSigninActivity(){
		Intent intent = new Intent(this, SigninActivity.class);
		intent.putExtra("backto", SigninActivity.BACKTO_ORDERCONFIRM);
		startActivity(intent);
		finish();
	}
	//使用勾选框
	private void  setPayAccount(boolean isChecked){
		if( isChecked){
			if(accountBalance>=mNeedPay){
				mNeedPay_useAcountBal=0;
				mNeedPayTextView.setText(getString(R.string.fmt_yuan, Float.toString(0)));
				mAccountBalTextView.setText(getString(R.string.fmt_yuan, Float.toString(mNeedPay)));//显示当次的订单金额
			}
			else{
				mNeedPay_useAcountBal=mNeedPay-accountBalance;
				mNeedPayTextView.setText(getString(R.string.fmt_yuan, Float.toString(mNeedPay-accountBalance)));
				mAccountBalTextView.setText(getString(R.string.fmt_yuan, Float.toString(accountBalance)));
			}
		}
		else{
			mNeedPay_useAcountBal=mNeedPay;
			mNeedPayTextView.setText(getString(R.string.fmt_yuan, Float.toString(mNeedPay)));
			mAccountBalTextView.setText(getString(R.string.fmt_yuan, Float.toString(0)));
		}		
	}
	
	
	/**
	 * Picking a province clears the city and district choices, loads that province's cities,
	 * enables the city picker and disables the district picker. validateInput then fails until a
	 * new city and district are chosen.
	 */
	private DialogInterface.OnClickListener shengDlgSelect = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mSelectSheng = mShengList[which];
			mLastSelSheng = which;
			//重置市和区的选择
			mLastSelShi = -1;
			mLastSelQu = -1;
			CLog.v(TAG,"select :" + mSelectSheng);
			
			mShengSpinner.setText(mSelectSheng);
			//更新市列表
			Pair<Long[], String[]> pair = mProvider.getShi(mShengId[which]);
			mShiId = pair.first;
			mShiList = pair.second;
			mShiSpinner.setEnabled(true);
			mShiSpinner.setText(R.string.addr_add_spinner_default);
			mSelectShi = null;
			//禁用区的下拉列表
			mQuSpinner.setEnabled(false);
			mSelectQu = null;
			
			dialog.dismiss();
		}		
	};
	/**
	 * Picking a city clears the district choice and loads that city's districts.
	 */
	private DialogInterface.OnClickListener shiDlgSelect = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mSelectShi = mShiList[which];
			mLastSelShi = which;
			mLastSelQu = -1;
			CLog.v(TAG,"select :" + mSelectShi);
			
			mShiSpinner.setText(mSelectShi);
			//更新区县列表
			Pair<Long[], String[]> pair = mProvider.getDiQu(mShiId[which]);
			// Only the district names are kept; their ids from pair.first are not stored, since
			// only the name is sent with the order.
			mQuList = pair.second;
			mQuSpinner.setEnabled(true);
			mQuSpinner.setText(R.string.addr_add_spinner_default);
			mSelectQu = null;
			
			dialog.dismiss();
		}		
	};
	/**
	 * Final level: it stores the district name and closes the dialog, with no further list to
	 * load.
	 */
	private DialogInterface.OnClickListener quDlgSelect = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mSelectQu = mQuList[which];
			mLastSelQu = which;
			CLog.v(TAG,"select :" + mSelectQu);
			
			mQuSpinner.setText(mSelectQu);
			dialog.dismiss();
		}		
	};	
	
	/**
	 * Loads the province list once and wires the three pickers. Each dialog reads the current
	 * arrays and last position when opened, so reopening shows the previous choice checked.
	 */
	private void initEditShouhuoAddr(){
		//禁用市和区的下拉菜单
		mShiSpinner.setEnabled(false);
		mQuSpinner.setEnabled(false);		
		//初始化省份列表		
		Pair<Long[], String[]> pair = mProvider.getSheng();
		mShengId = pair.first;
		mShengList = pair.second;
		
		//设置下拉列表选项
		mShengSpinner.setText(R.string.addr_add_spinner_default);
		mShengSpinner.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OrderConfirmActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default)
					.setSingleChoiceItems(mShengList, mLastSelSheng, OrderConfirmActivity.this.shengDlgSelect);
				builder.create().show();
			}
		});
		mShiSpinner.setText(R.string.addr_add_spinner_default);
		mShiSpinner.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OrderConfirmActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default)
					.setSingleChoiceItems(mShiList, mLastSelShi, OrderConfirmActivity.this.shiDlgSelect);
				builder.create().show();
			}
		});
		mQuSpinner.setText(R.string.addr_add_spinner_default);
		mQuSpinner.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OrderConfirmActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default)
					.setSingleChoiceItems(mQuList, mLastSelQu, OrderConfirmActivity.this.quDlgSelect);
				builder.create().show();
			}
		});

	}
	
	/**
	 * Checks name, mobile, detail, province, city, district and email in that order. The first
	 * failure shows an alert, focuses that field and returns false. Only when all pass is a new
	 * ShouhuoAddr, without an id, built and stored in mAddr.
	 */
	private boolean validateInput(){
		//收件人
		if (mNameEdit.getText().toString().trim().equals("") ){
			alert(R.string.addr_add_alert_name_empty);
			mNameEdit.setFocusableInTouchMode(true);   
			mNameEdit.requestFocus();
			return false;
		}
		if (!ValidateHelper.validateMoblie(mMobileEdit.getText().toString().trim())){
			alert(R.string.addr_add_alert_mobile);
			mMobileEdit.requestFocus();
			mMobileEdit.setFocusableInTouchMode(true);   
			return false;
		}
		if (mDetailEdit.getText().toString().trim().equals("")){
			alert(R.string.addr_add_alert_detail_empty);
			mDetailEdit.requestFocus();
			mDetailEdit.setFocusableInTouchMode(true);   
			return false;
		}

		// The selected names stay null until chosen and are reset to null when a higher level
		// changes, so these checks also catch a stale city or district.
		if (mSelectSheng == null){
			alert(R.string.addr_add_alert_sheng);
			mShengSpinner.requestFocus();
			mShengSpinner.setFocusableInTouchMode(true);   
			return false;
		}
		if (mSelectShi == null){
			alert(R.string.addr_add_alert_shi);
			mShiSpinner.requestFocus();
			mShiSpinner.setFocusableInTouchMode(true);   
			return false;
		}
		if (mSelectQu == null){
			alert(R.string.addr_add_alert_qu);
			mQuSpinner.requestFocus();
			mQuSpinner.setFocusableInTouchMode(true);   
			return false;
		}	
		if (!ValidateHelper.validateEmail(mEmailEdit.getText().toString().trim())){
			alert(R.string.addr_add_alert_email);
			mEmailEdit.requestFocus();	
			mEmailEdit.setFocusableInTouchMode(true);   
			return false;
		}
		// The stored strings are the raw field text; only the checks above use trimmed copies.
		ShouhuoAddr addr = new ShouhuoAddr();
		addr.name = mNameEdit.getText().toString();
		addr.mobile = mMobileEdit.getText().toString();
		addr.email = mEmailEdit.getText().toString();
		addr.addrDetail = mDetailEdit.getText().toString();
		addr.sheng = mSelectSheng;
		addr.shi = mSelectShi;
		addr.qu = mSelectQu;
		mAddr = addr;
		return true;
	}
	/**
	 * Informational dialog whose confirm button only closes it.
	 */
	private void alert(int string_id){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(string_id)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {           
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog dialog = builder.create();
    	dialog.show();
	}
	
	
	/**
	 * Left empty; loading starts from onStart through requestCal instead.
	 */
	@Override
	protected void startProgressTaskThread() {
		
	}

	/**
	 * Runs each time the screen becomes visible, including on return from the pickers. It hides
	 * the address areas and submit button again and re-requests the totals.
	 */
	@Override
	protected void onStart() {
		super.onStart();		
		mViewModeAddrLayout.setVisibility(View.GONE);
		mEditModeAddrLayout.setVisibility(View.GONE);
		btnSubmit.setVisibility(View.GONE);
		requestCal();
	}

	
	/**
	 * Posts the cart, optional coupon, user id, "encrypt" value and channel to the ODR_CONFIRM URL
	 * from settings, with the reply tagged CAL_MONEY_TAG. If toRequestString returns null, the
	 * cart is treated as having no valid goods and the screen closes.
	 */
	private void requestCal(){
		String url = settings.getString("ODR_CONFIRM", "");
		HttpPost request = new HttpPost(url);		
		String requestStr = ActivityHelper.toRequestString(mShopcartGoods);
		if (requestStr != null){
			CLog.v(TAG,"requestStr:" + requestStr);
			List <NameValuePair> params = new ArrayList <NameValuePair>();
			params.add(new BasicNameValuePair("goods", requestStr));
			if (mUserSelectQuan != null){
				params.add(new BasicNameValuePair("quan", mUserSelectQuan.cardNum));
			}
			params.add(new BasicNameValuePair("userId", app.userId));
			params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
			String channel = settings.getString("UMENG_CHANNEL", "");
			params.add(new BasicNameValuePair("channel", channel));
			
			try {		
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e("CYDAREN", e.getMessage());
			}	
			// The progress dialog is shown after the thread starts; handler hides it first thing
			// on any reply.
			new HttpRequestThread(handler, request, CAL_MONEY_TAG).start();
			showProgressDialog();
		}
		else{
			Toast.makeText(this, "购物车内没有有效商品", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	

	
	/**
	 * Expects mAddr to be set, either by the totals reply or selection in view mode, or by
	 * validateInput in edit mode. Sends the address fields, device ids and whether to pay from the
	 * balance, with the reply tagged MAKE_ORDER_TAG.
	 */
	private void requestMakeOrder(){
		String url = settings.getString("ODR_MAKE", "");
		HttpPost request = new HttpPost(url);	
		String requestStr = ActivityHelper.toRequestString(mShopcartGoods);
		if (requestStr != null){
			CLog.v(TAG,"requestStr:" + requestStr);
			List <NameValuePair> params = new ArrayList <NameValuePair>();
			params.add(new BasicNameValuePair("goods", requestStr));
			if (mUserSelectQuan != null){
				params.add(new BasicNameValuePair("quan", mUserSelectQuan.cardNum));
			}
			params.add(new BasicNameValuePair("name", mAddr.name));
			params.add(new BasicNameValuePair("sheng", mAddr.sheng));
			params.add(new BasicNameValuePair("shi", mAddr.shi));
			params.add(new BasicNameValuePair("qu", mAddr.qu));
			params.add(new BasicNameValuePair("detail", mAddr.addrDetail));
			params.add(new BasicNameValuePair("mobile", mAddr.mobile));
			params.add(new BasicNameValuePair("email", mAddr.email));
			params.add(new BasicNameValuePair("from", MyApp.ORDER_FROM));
			params.add(new BasicNameValuePair("userId", app.userId));
			params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
			String channel = settings.getString("UMENG_CHANNEL", "");
			// Same channel setting as requestCal, but sent here under the key "locates".
			params.add(new BasicNameValuePair("locates", channel));
			
			//设备标识
			params.add(new BasicNameValuePair("idtel", MyApp.tel));
			params.add(new BasicNameValuePair("idimei", MyApp.imei));
			// 是否使用账户余额结算
			if (use_account_balance.isChecked()) {
				params.add(new BasicNameValuePair("isAccountPay", "1"));
			}
			else{
				params.add(new BasicNameValuePair("isAccountPay", "0"));
			}
			CLog.v("CYDAREN","idtel:"+MyApp.tel+"  idimei:"+ MyApp.imei);
			try {		
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e("CYDAREN", e.getMessage());
			}	
			new HttpRequestThread(handler, request, MAKE_ORDER_TAG).start();
			// A non-cancellable dialog keeps the user on this screen until the order reply
			// arrives.
			showCannotCancelProgressDialog();
		}
		else{
			Toast.makeText(this, "购物车内没有有效商品", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Created as a field of the activity, so it is bound to the main thread and may touch views.
	 * It hides the progress dialog, lets ActivityHelper.checkError vet msg.what, then dispatches a
	 * 200 reply by the tag in msg.arg1.
	 */
	private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	hideProgressDialog();
        	if (ActivityHelper.checkError(OrderConfirmActivity.this, msg.what, null)){
	        	switch(msg.what){
	        		case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
		        		int tag = msg.arg1;
		        		if (tag == CAL_MONEY_TAG){
		        			String jsonStr = (String) msg.obj;
		        			JSONObject obj = ActivityHelper.parseJSON(OrderConfirmActivity.this, jsonStr, null);
							if (obj != null){
				        		// errorCode 0 is success and 2 sends the user to sign-in. Any
				        		// other code in the totals reply changes nothing on screen.
				        		long errorCode = obj.getLong("errorCode");
				        		if (errorCode == 0){
									//库存不足时提示并关闭界面
									if (!obj.getString("canMakeOrder").equals("true")) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												OrderConfirmActivity.this);
										builder.setMessage(
												R.string.odr_con_alert_kucun)
												.setPositiveButton(
														R.string.confirm,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																finish();
															}
														});
										builder.create().show();
									}
									float totalGoodsPrice = obj
											.getFloatValue("totalGoodsPrice");
        		        				mNeedPay = obj.getFloatValue("needPay");
        		        				// Resets the payable amount to the full need before
        		        				// setPayAccount recomputes it from the checkbox.
        		        				mNeedPay_useAcountBal=mNeedPay;
        		        				accountBalance = obj.getFloatValue("accountBalance");
        		        				float youhuiMoney = obj.getFloatValue("youhuiMoney");
        		        				int goodsNum = obj.getIntValue("goodsNum");
        		        				mShuliangTextView.setText(getString(R.string.fmt_jian, Integer.toString(goodsNum)));
        		        				mXjTotalMoneyTextView.setText(getString(R.string.fmt_yuan, Float.toString(totalGoodsPrice)));
        		        				mYouhuiMoneyTextView.setText("-"+getString(R.string.fmt_yuan, Float.toString(youhuiMoney)));
        		        				//如果有余额，显示余额信息
        		        				if(accountBalance>0){
        		        					itemAccountBal.setVisibility(View.VISIBLE);
        		        					acountBalanceTV.setVisibility(View.VISIBLE);
        		        					mAccountBalTextView.setVisibility(View.VISIBLE);
        		        					mAccountBalTextView.setText(getString(R.string.fmt_yuan,Float.toString(0)));
        		        					mBalanceTextView.setText(getString(R.string.odr_con_use_balance,Float.toString(accountBalance)));
        		        				}
        		        				// Reapplies the checkbox choice to the new totals, so a
        		        				// recalculation after a coupon change keeps the balance
        		        				// option.
        		        				setPayAccount(use_account_balance.isChecked());
        		        				String hasAddr = obj.getString("hasAddr");
        		        				if (hasAddr.equals("true")){
											JSONObject addr = obj
													.getJSONObject("addr");
        		        					// The server's default address is taken only when none
        		        					// is set yet. An address chosen in AddrSelectActivity
        		        					// or built by validateInput survives later
        		        					// recalculations, and its earlier rendering stays in
        		        					// place.
        		        					if (mAddr == null){
        		        						mAddr = new ShouhuoAddr();
        		        						mAddr.id = addr.getLongValue("id");
        		        						mAddr.name = addr.getString("name");
        		        						mAddr.sheng = addr.getString("sheng");
        		        						mAddr.shi = addr.getString("shi");
        		        						mAddr.qu = addr.getString("qu");
        		        						mAddr.addrDetail = addr.getString("detail");
        		        						mAddr.mobile = addr.getString("mobile");
        		        						mAddr.email = addr.getString("email");
        		        						renderViewModeAddr(mAddr);
        		        					}
        		        					bAddrViewMode = true;
        		        					mViewModeAddrLayout.setVisibility(View.VISIBLE);
        		        					mEditModeAddrLayout.setVisibility(View.GONE);
        		        				}
        		        				else{
            		        				// No saved address, so the form is shown and submit
            		        				// goes through validateInput.
            		        				bAddrViewMode = false;
            		        				mViewModeAddrLayout.setVisibility(View.GONE);
            		        				mEditModeAddrLayout.setVisibility(View.VISIBLE);	        					
        		        				}
        		        				// Submit becomes visible only after a totals reply with
        		        				// errorCode 0.
        		        				btnSubmit.setVisibility(View.VISIBLE);
				        		}
				        		else if (errorCode == 2){
				        			Toast.makeText(OrderConfirmActivity.this, getString(R.string.alert_permission_denied), Toast.LENGTH_SHORT).show();
				        			goSigninActivity();
				        		}
							}
		        		}
		        		else if (tag == MAKE_ORDER_TAG){
		        			String jsonStr = (String) msg.obj;
		        			CLog.v(TAG,jsonStr);
		        			JSONObject obj = ActivityHelper.parseJSON(OrderConfirmActivity.this, jsonStr, null);
		        			if (obj != null){
		        				long errorCode = obj.getLong("errorCode");
		        				if (errorCode == 0){
		        					String bMakeOrder = obj.getString("is_success");
		        					// On success the cart cache is cleared and the cart count
		        					// refreshed before moving on, then this screen is finished.
		        					if (bMakeOrder.equals("true")){
		        						String orderCode = obj.getString("odr_id");
		        						//清空购物车缓存
		        						mProvider.cleanShopcartGoods();
		        						//刷新主界面购物车数量显示
		        						refreshShopcartNum();
		        						//转入购买成功界面
		        						Intent intent = new Intent(OrderConfirmActivity.this, OrderSuccessActivity.class);
		        						intent.putExtra("orderCode", orderCode);
		        						// Passes the amount left to pay after any balance use, as
		        						// last computed by setPayAccount.
		        						intent.putExtra("needPay", mNeedPay_useAcountBal);
		        						startActivity(intent);
		        						finish();
		        					}
		        					else{
		        						//下单不成功
		        						String failureReason = obj.getString("error");
		        						AlertDialog.Builder builder = new AlertDialog.Builder(OrderConfirmActivity.this);
		        						builder.setMessage(failureReason)
					        					.setPositiveButton(R.string.confirm, null);
		        						final AlertDialog dialog = builder.create();
					        	    	dialog.show();
		        					}
		        				}
		        				else if (errorCode == 2){
		        					Toast.makeText(OrderConfirmActivity.this, getString(R.string.alert_permission_denied), Toast.LENGTH_SHORT).show();
		        					goSigninActivity();
		        				}
		        				else{
		        					// Unlike the totals reply, any other error code here shows the
		        					// server's "errorMessage".
		        					ActivityHelper.popupAlert(OrderConfirmActivity.this, obj.getString("errorMessage"));
		        				}
		        			}
		        		}
		        		break;
	        	}
        	}
        }	           
    };
    
	/**
	 * Coupon result: a cancel without data clears the coupon, and a selection with data sets it;
	 * both re-request the totals. Any other combination is ignored. Address result: only
	 * ON_RESULT_SELECT is handled, and it replaces mAddr and redraws it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case GO_QUAN_REQUEST:
				// ON_RESULT_CANCEL_SELECT with no data means the user chose not to use a coupon.
				if (resultCode == QuanSelectActivity.ON_RESULT_CANCEL_SELECT && data == null){
					//不使用代金券
					mQuanTextView.setText(R.string.odr_con_use_quan);
					setQuan(null);
					//重新计算总价
					requestCal();
				}
				else if (resultCode == QuanSelectActivity.ON_RESULT_SELECT_QUAN && data != null){
					Quan q = (Quan) data.getSerializableExtra("quan");
					setQuan(q);
					//重新计算总价
					requestCal();
				}
				break;
			case GO_ADDR_REQUEST:
				switch(resultCode){
					case AddrSelectActivity.ON_RESULT_SELECT:
						// ON_RESULT_SELECT carries the chosen address. bAddrViewMode is not changed here.
						mAddr = (ShouhuoAddr) data.getSerializableExtra("addr");
						renderViewModeAddr(mAddr);
						break;
				}				
			default:		
		}
	}
	
	/**
	 * Shows the coupon's cardNum, or the default label when none is selected.
	 */
	private void setQuan(Quan q){
		mUserSelectQuan = q;
		if (mUserSelectQuan == null){
			mQuanTextView.setText(R.string.odr_con_use_quan);
		}
		else{
			String dis = mUserSelectQuan.cardNum;
			mQuanTextView.setText(dis);
		}		
	}
	/**
	 * Fills the view-mode address texts from the given address.
	 */
	private void renderViewModeAddr(ShouhuoAddr addr ){
		mViewModeAddrName.setText(addr.name);
		// A null part shows as the text "null".
		String detail = addr.sheng + " " + addr.shi + " " + addr.qu + " " + addr.addrDetail;
		mViewModeAddrDetail.setText(detail);
		mViewModeAddrMobile.setText(addr.mobile);
	}

	/**
	 * Builds one map per cart item and binds five of its keys to the item layout's views. An empty
	 * cart gives an empty list.
	 */
	private void renderListView(ShopcartGoodsList goodsList) {
		ArrayList<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		for (int i = 0; i < goodsList.size(); i++) {			
			ShopcartGoods g = goodsList.get(i);
			map = new HashMap<String, Object>();
			map.put("name", g.getName());
			map.put("price",
					getString(R.string.fmt_yuan,
							g.getXjPrice()));
			map.put("size", getString(R.string.shopcart_txt_item_size, g.getSize()));
			map.put("count",
					getString(R.string.fmt_jian, g.getCount()));
			
			// The image is wrapped for asynchronous loading through the shared downloader.
			map.put("pic", new AsyncBitmapWrapper(
					g.getPic(), imageDownloader));
			// hidden field
			map.put("dbid", g.getDbId());
			adapterData.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, adapterData,
				R.layout.order_confirm_goods_item, new String[] { "name",
						"price", "size", "count", "pic" }, new int[] {
						R.id.nameTextView, R.id.priceTextView, R.id.sizeTextView,
						R.id.numTextView, R.id.goodsImageView });
		// SimpleAdapter's default binding would only pass the wrapper's toString() to the
		// ImageView, so a custom ViewBinder is installed.
		adapter.setViewBinder(new ShopcartAsyncBitmapViewBinder());
		mListLayout.setAdapter(adapter);		
	}



}
