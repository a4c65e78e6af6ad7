/*
 * Shows one flash-sale item for confirmation, asks the server for its price and default delivery
 * address, and then posts the order. onLoadCreate builds a one-item goods list from the intent
 * extras and hides the address layouts and the submit button. onStart hides them again, posts the
 * price request and fetches a verification-code image. The handler reads the price reply (tag
 * CAL_MONEY_TAG) and picks view mode, which shows a saved address, or edit mode, which shows a
 * form with province, city and district dialogs. Submit posts the order (tag MAKE_ORDER_TAG) using
 * the shared mAddr, and the handler opens OrderSuccessActivity when the server reports success.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.cydaren.controls.ListLinearLayout;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.AsyncBitmapWrapper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.mall.util.ShopcartAsyncBitmapViewBinder;
import com.cydaren.mall.util.ValidateHelper;
import com.cydaren.model.ShopcartGoods;
import com.cydaren.model.ShopcartGoodsList;
import com.cydaren.model.ShouhuoAddr;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SecondKillOrderConfirmActivity extends LoadingActivity {

	private static final String TAG = "CYDAREN_"
			+ SecondKillOrderConfirmActivity.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult when opening AddrSelectActivity, and matched
	 * again in onActivityResult.
	 */
	private static final int GO_ADDR_REQUEST = 1;
	/**
	 * Holds exactly one item, built in onLoadCreate. It is serialized by
	 * ActivityHelper.toRequestString into the "goods" parameter of both requests.
	 */
	private ShopcartGoodsList mShopcartGoods;
	private TextView mShengSpinner;
	private TextView mQuSpinner;
	private TextView mShiSpinner;
	/**
	 * Parallel to mShengList: mShengId[i] is the id for the name mShengList[i], and it is passed
	 * to mProvider.getShi for the chosen index.
	 */
	private Long[] mShengId;
	/**
	 * Parallel to mShiList by index. Its ids feed mProvider.getDiQu when a city is picked.
	 */
	private Long[] mShiId;
	/**
	 * District names only. The ids from getDiQu are dropped because nothing is looked up below the
	 * district level.
	 */
	private String[] mQuList;
	private String[] mShengList;
	private String[] mShiList;
	private EditText mNameEdit;
	private EditText mMobileEdit;
	private EditText mDetailEdit;
	private EditText mEmailEdit;
	private View btnSubmit;
	private View mEditModeAddrLayout;
	private TextView mViewModeAddrName;
	private TextView mViewModeAddrDetail;
	private TextView mViewModeAddrMobile;
	private View mViewModeAddrLayout;
	/**
	 * Passed to HttpRequestThread and compared against msg.arg1 in handler, so the handler can
	 * tell the price reply from the order reply.
	 */
	private static final int CAL_MONEY_TAG = 0;
	private static final int MAKE_ORDER_TAG = 1;

	private ImageView imgcheckingCode;
	private EditText mAuthCodeEditText;
	private TextView mNeedPayTextView;

	/**
	 * Wraps a stream so that skip keeps going until the requested count is skipped or EOF is
	 * reached.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * When the inner skip returns 0, reading one byte forces progress. Example: n = 10, the
		 * inner skip gives 4, then 0, then a read succeeds (1), then the inner skip gives 5, for a
		 * total of 10. A result smaller than n happens only at EOF.
		 */
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Province picked: the choice and its index are stored so the dialog reopens with it checked.
	 * City and district indices reset to -1 (nothing checked), the city list is reloaded for the
	 * province id, and the district spinner is disabled. Both lower selections become null, so
	 * validateInput asks for them again.
	 */
	private DialogInterface.OnClickListener shengDlgSelect = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mSelectSheng = mShengList[which];
			mLastSelSheng = which;
			mLastSelShi = -1;
			mLastSelQu = -1;
			CLog.v(TAG, "select :" + mSelectSheng);
			mShengSpinner.setText(mSelectSheng);
			Pair<Long[], String[]> pair = mProvider.getShi(mShengId[which]);
			mShiId = pair.first;
			mShiList = pair.second;
			mShiSpinner.setEnabled(true);
			mShiSpinner.setText(R.string.addr_add_spinner_default);
			mSelectShi = null;
			mQuSpinner.setEnabled(false);
			mSelectQu = null;
			dialog.dismiss();
		}

	};
	/**
	 * City picked: loads the district names for the city id at the same index and clears the
	 * district choice. Only the names from the returned pair are kept.
	 */
	private DialogInterface.OnClickListener shiDlgSelect = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mSelectShi = mShiList[which];
			mLastSelShi = which;
			mLastSelQu = -1;
			CLog.v(TAG, "select :" + mSelectShi);
			mShiSpinner.setText(mSelectShi);
			Pair<Long[], String[]> pair = mProvider.getDiQu(mShiId[which]);
			mQuList = pair.second;
			mQuSpinner.setEnabled(true);
			mQuSpinner.setText(R.string.addr_add_spinner_default);
			mSelectQu = null;
			dialog.dismiss();
		}

	};

	/**
	 * District picked: this is the last level, so it only records the name and its index and shows
	 * the name.
	 */
	private DialogInterface.OnClickListener quDlgSelect = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mSelectQu = mQuList[which];
			mLastSelQu = which;
			CLog.v(TAG, "select :" + mSelectQu);
			mQuSpinner.setText(mSelectQu);
			dialog.dismiss();
		}

	};

	/**
	 * Used as the creation hook in place of onCreate. It wires the views, builds the one-item list
	 * and leaves every action area hidden until the price reply arrives.
	 */
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.secondkill_order_confirm_activity);
		if (!app.bLogined) {
			goSigninActivity();
		}
		imgcheckingCode = (ImageView) findViewById(R.id.imgcheckingCode);
		imgcheckingCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imgcheckingCode.setImageResource(R.drawable.wait);
				requestCheckingCode();
			}

		});

		mNeedPayTextView = (TextView) findViewById(R.id.txt_need_pay);
		mAuthCodeEditText = (EditText) findViewById(R.id.et_authcode);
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
		initEditShouhuoAddr();
		mListLayout = (ListLinearLayout) findViewById(R.id.goods_list);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.odr_con_title);

		// A missing "changci_id" extra gives 0. The value is sent as miaoshaId in both requests.
		miaoshaId = getIntent().getIntExtra("changci_id", 0);
		ShopcartGoods g = (ShopcartGoods) getIntent().getSerializableExtra(
				"shopcartGoods");
		// The order always carries one unit of the passed item. Db id 0 is what renderListView
		// then puts in the row's "dbid".
		g.setCount(1);
		g.setDbId(0L);
		ArrayList<ShopcartGoods> shopcartGoods = new ArrayList<ShopcartGoods>();
		shopcartGoods.add(g);
		mShopcartGoods = new ShopcartGoodsList(shopcartGoods);
		renderListView(mShopcartGoods);

		btnSubmit = findViewById(R.id.btn_huodaofukuan);
		btnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In view mode the address already in mAddr is used as it is. In edit mode
				// validateInput must pass, and it also fills mAddr. Because || short-circuits,
				// validation only runs in edit mode.
				if (bAddrViewMode || validateInput()) {
					requestMakeOrder();
				}
			}
		});

		mViewModeAddrLayout = findViewById(R.id.item_change_addr);
		mViewModeAddrLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SecondKillOrderConfirmActivity.this,
						AddrSelectActivity.class);
				// This layout is made visible only after a price reply with hasAddr "true", and by
				// then mAddr is non-null.
				intent.putExtra("addrId", mAddr.id);
				startActivityForResult(intent,GO_ADDR_REQUEST);
			}
		});

		mEditModeAddrLayout = findViewById(R.id.addr_input_layout);
		// The address areas and submit stay hidden until the handler decides the mode from the
		// price reply.
		mViewModeAddrLayout.setVisibility(View.GONE);
		mEditModeAddrLayout.setVisibility(View.GONE);
		btnSubmit.setVisibility(View.GONE);
	}

	/**
	 * Forwards every extra of this activity's intent, including changci_id and shopcartGoods, to
	 * the sign-in screen. It adds a backto marker for this screen and closes this one.
	 */
	private void goSigninActivity() {
		Intent intent = new Intent(this, SigninActivity.class);
		intent.putExtras(getIntent());
		intent.putExtra("backto", SigninActivity.BACKTO_MIAOSHA_ORDERCONFIRM);
		startActivity(intent);
		finish();
	}

	/**
	 * True until a price reply reports hasAddr other than "true". It decides whether submit skips
	 * validateInput.
	 */
	private boolean bAddrViewMode = true;

	/**
	 * City and district start disabled because their lists come only from a parent choice. Each
	 * dialog opens with its mLastSel index checked, where -1 checks nothing.
	 */
	private void initEditShouhuoAddr() {
		mShiSpinner.setEnabled(false);
		mQuSpinner.setEnabled(false);

		// Pair.first holds the province ids and pair.second their names, index for index.
		Pair<Long[], String[]> pair = mProvider.getSheng();
		mShengId = pair.first;
		mShengList = pair.second;
		mShengSpinner.setText(R.string.addr_add_spinner_default);
		mShengSpinner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SecondKillOrderConfirmActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default)
						.setSingleChoiceItems(mShengList, mLastSelSheng,
								shengDlgSelect);
				builder.create().show();
			}
		});

		mShiSpinner.setText(R.string.addr_add_spinner_default);
		mShiSpinner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SecondKillOrderConfirmActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default)
						.setSingleChoiceItems(mShiList, mLastSelShi,
								shiDlgSelect);
				builder.create().show();
			}
		});

		mQuSpinner.setText(R.string.addr_add_spinner_default);
		mQuSpinner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SecondKillOrderConfirmActivity.this);
				builder.setTitle(R.string.addr_add_spinner_default)
						.setSingleChoiceItems(mQuList, mLastSelQu,
								quDlgSelect);
				builder.create().show();
			}
		});
	}

	/**
	 * Selected names stay null until picked. validateInput uses null to mean "not chosen".
	 */
	private String mSelectSheng;
	private String mSelectShi;
	private String mSelectQu;
	/**
	 * Index checked when a dialog reopens. -1 means no item is checked.
	 */
	private int mLastSelSheng = -1;
	private int mLastSelShi = -1;
	private int mLastSelQu = -1;

	/**
	 * Set in one of three ways: from the price reply (only when still null), by validateInput, or
	 * by an AddrSelectActivity result. requestMakeOrder reads its fields.
	 */
	private ShouhuoAddr mAddr;

	/**
	 * Taken from the "needPay" field of the price reply and forwarded to OrderSuccessActivity.
	 */
	private float mNeedPay = 0f;

	/**
	 * Checks name, mobile, detail, province, city, district, email and auth code in that order,
	 * stopping at the first failure. A failure alerts and focuses that field. Emptiness is tested
	 * on trimmed text, but the new address stores the untrimmed text and has no id. Success
	 * replaces mAddr.
	 */
	private boolean validateInput() {
		if (mNameEdit.getText().toString().trim().equals("")) {
			alert(R.string.addr_add_alert_name_empty);
			mNameEdit.setFocusableInTouchMode(true);
			mNameEdit.requestFocus();

			return false;
		} else if (!ValidateHelper.validateMoblie(mMobileEdit.getText()
				.toString().trim())) {
			alert(R.string.addr_add_alert_mobile);
			mMobileEdit.requestFocus();
			mMobileEdit.setFocusableInTouchMode(true);

			return false;
		} else if (mDetailEdit.getText().toString().trim().equals("")) {
			alert(R.string.addr_add_alert_detail_empty);
			mDetailEdit.requestFocus();
			mDetailEdit.setFocusableInTouchMode(true);

			return false;
		} else if (mSelectSheng == null) {
			alert(R.string.addr_add_alert_sheng);
			mShengSpinner.requestFocus();
			mShengSpinner.setFocusableInTouchMode(true);
			return false;
		} else if (mSelectShi == null) {
			alert(R.string.addr_add_alert_shi);
			mShiSpinner.requestFocus();
			mShiSpinner.setFocusableInTouchMode(true);
			return false;
		} else if (mSelectQu == null) {
			alert(R.string.addr_add_alert_qu);
			mQuSpinner.requestFocus();
			mQuSpinner.setFocusableInTouchMode(true);
			return false;
		} else if (!ValidateHelper.validateEmail(mEmailEdit.getText().toString()
				.trim())) {
			alert(R.string.addr_add_alert_email);
			mEmailEdit.requestFocus();
			mEmailEdit.setFocusableInTouchMode(true);
			return false;
		} else if (mAuthCodeEditText.getText().toString().trim().equals("")) {
			alert(R.string.addr_add_alert_authcode_empty);
			mAuthCodeEditText.setFocusableInTouchMode(true);
			mAuthCodeEditText.requestFocus();
			return false;
		}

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
	 * Shows a message whose confirm button has an empty handler, so pressing it only dismisses the
	 * dialog.
	 */
	private void alert(int string_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(string_id).setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private ListLinearLayout mListLayout;

	/**
	 * Empty because the loading requests are started from onStart instead.
	 */
	@Override
	protected void startProgressTaskThread() {

	}

	private int miaoshaId;

	/**
	 * Created with the activity and bound to the thread that built it, so the UI updates below run
	 * there. The progress dialog is hidden first for every message. Only WHAT_HTTP_RESPONSE_200
	 * that passes checkError is acted on.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();
			boolean bNoError = ActivityHelper.checkError(
					SecondKillOrderConfirmActivity.this, msg.what, null);
			if (bNoError) {
				switch (msg.what) {
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
					int tag = msg.arg1;
					if (tag == CAL_MONEY_TAG) {

						String jsonStr = (String) msg.obj;
						JSONObject obj = ActivityHelper.parseJSON(
								SecondKillOrderConfirmActivity.this, jsonStr,
								null);
						if (null != obj) {
							// 0 means success and 2 sends the user to sign-in. Any other code
							// shows nothing here, so the views stay hidden.
							long errorCode = obj.getLong("errorCode");
							if (0 == errorCode) {
								// When the stock check fails, the dialog's confirm button finishes
								// the activity. The price and address are still filled in behind
								// the dialog.
								boolean bMakeOrder = obj
										.getString("canMakeOrder")
										.equals("true");
								if (!bMakeOrder) {// 库存不足
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SecondKillOrderConfirmActivity.this);
									builder.setMessage(
											R.string.odr_con_alert_kucun)
											.setPositiveButton(
													R.string.confirm,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															SecondKillOrderConfirmActivity.this
																	.finish();
														}
													});
									builder.create().show();
								}

								// 商品总额
								float totalMoney = obj
										.getFloatValue("totalGoodsPrice");
								mNeedPay = obj.getFloatValue("needPay");
								float youHuiMoney = obj
										.getFloatValue("youhuiMoney");
								int shangpinCount = obj.getIntValue("goodsNum");
								// Example: needPay 19.9 gives Float.toString "19.9", which goes
								// into the fmt_yuan format.
								mNeedPayTextView.setText(getString(
										R.string.fmt_yuan,
										Float.toString(mNeedPay)));

								// The server's address is adopted only when mAddr is null. This
								// way an address picked in AddrSelectActivity or typed earlier
								// survives the new price request made on each onStart.
								String hasAddr = obj.getString("hasAddr");
								if (hasAddr.equals("true")) {
									JSONObject addr = obj.getJSONObject("addr");
									if (null == mAddr) {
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
								} else {
									bAddrViewMode = false;
									mViewModeAddrLayout.setVisibility(View.GONE);
									mEditModeAddrLayout.setVisibility(View.VISIBLE);
								}
								// Submit appears only after a price reply with errorCode 0.
								btnSubmit.setVisibility(View.VISIBLE);
							} else if (errorCode == 2) {

								Toast.makeText(
										SecondKillOrderConfirmActivity.this,
										getString(R.string.alert_permission_denied), Toast.LENGTH_SHORT).show();
								goSigninActivity();
							}
						}

					} else if (tag == MAKE_ORDER_TAG) {

						// Order reply: errorCode 0 with is_success "true" opens the success screen
						// with odr_id and the last needPay, and closes this one. A false
						// is_success shows the server's "error" text in a dialog.
						String jsonStr = (String) msg.obj;
						CLog.v(TAG, jsonStr);
						JSONObject obj = ActivityHelper.parseJSON(
								SecondKillOrderConfirmActivity.this, jsonStr,
								null);
						if (null != obj) {
							long errorCode = obj.getLong("errorCode");
							if (errorCode == 0L) {
								boolean bMakeOrder = obj.getString("is_success")
										.equals("true");
								if (bMakeOrder) {
									String orderCode = obj.getString("odr_id");
									Intent intent = new Intent(
											SecondKillOrderConfirmActivity.this,
											OrderSuccessActivity.class);
									intent.putExtra("orderCode", orderCode);
									intent.putExtra("needPay", mNeedPay);
									startActivity(intent);
									finish();
								} else {
									String failureReason = obj.getString("error");
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SecondKillOrderConfirmActivity.this);
									builder.setMessage(failureReason).setPositiveButton(
											R.string.confirm, null);
									builder.create().show();
								}
							} else if (errorCode == 2) {
								Toast.makeText(
										SecondKillOrderConfirmActivity.this,
										getString(R.string.alert_permission_denied), Toast.LENGTH_SHORT).show();
								goSigninActivity();
							} else {
								ActivityHelper.popupAlert(SecondKillOrderConfirmActivity.this,
										obj.getString("errorMessage"));
							}

						}

					}
					break;
				default:
					break;
				}
			}

		}
	};

	/**
	 * Runs at the first start and on every return to this screen. It hides all action areas and
	 * asks again for the price and a new code image, and the handler shows the areas when the
	 * reply arrives.
	 */
	@Override
	protected void onStart() {
		CLog.v("wgl","-----------------onStart----------------------");
		super.onStart();
		//reset all view status
		mViewModeAddrLayout.setVisibility(View.GONE);
		mEditModeAddrLayout.setVisibility(View.GONE);
		btnSubmit.setVisibility(View.GONE);

		requestCal();
		requestCheckingCode();
	}

	/**
	 * Posts to the URL stored under settings key "ODR_CONFIRM" (empty if absent) with the goods,
	 * the flash-sale id and the user credentials. If toRequestString returns null, a toast is
	 * shown and the activity finishes. The progress dialog is shown after the thread starts and is
	 * hidden by the handler.
	 */
	private void requestCal() {
		String calUrl = settings.getString("ODR_CONFIRM", "");
		HttpPost calRequest = new HttpPost(calUrl);
		// add goods
		String requestStr = ActivityHelper.toRequestString(mShopcartGoods);
		if (null != requestStr) {
			CLog.v(TAG, "requestStr:" + requestStr);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs
					.add(new BasicNameValuePair("miaoshaId", "" + miaoshaId));
			nameValuePairs.add(new BasicNameValuePair("isMiaosha", "1"));// 0/1
																			// 不是秒杀单/秒杀

			nameValuePairs.add(new BasicNameValuePair("goods", requestStr));

			nameValuePairs.add(new BasicNameValuePair("userId", app.userId));
			nameValuePairs.add(new BasicNameValuePair("encrypt",
					app.accessEncrypt));

			// If the encoding fails, it is only logged, and the request is then sent without a
			// form body.
			try {
				calRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			} catch (UnsupportedEncodingException e1) {
				CLog.v("CYDAREN", e1.getMessage());
			}
			new HttpRequestThread(handler, calRequest, CAL_MONEY_TAG).start();
			showProgressDialog();
		} else {
			Toast.makeText(SecondKillOrderConfirmActivity.this, "购物车内没有有效商品",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Appends the user id and token with a leading "&", so the URL under "GEN_MS_CODE" must
	 * already contain a query string for them to be read as parameters. Each call fetches a new
	 * image. Tapping the image first swaps in a wait drawable.
	 */
	private void requestCheckingCode() {
		String genMsCodeUrl = settings.getString("GEN_MS_CODE", "");
		StringBuffer urlStr = new StringBuffer(genMsCodeUrl);
		urlStr.append("&userId=").append(app.userId).append("&encrypt=")
				.append(app.accessEncrypt);
		// gen number
		new DownloadImageTask(urlStr.toString()).execute();
	}

	/**
	 * The URL comes in through the constructor, and any execute() arguments are ignored. A null
	 * bitmap leaves the current image, such as the wait drawable, in place.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private String url;

		public DownloadImageTask(String url) {
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			return downloadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (null != result) {
				imgcheckingCode.setImageBitmap(result);
			}
		}
	}

	/**
	 * Returns null on a network error, a non-200 status, or bytes that BitmapFactory cannot
	 * decode. A new DefaultHttpClient is created for each call and shut down after it.
	 */
	private Bitmap downloadBitmap(String url) {
		HttpUriRequest request = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();

		HttpResponse response;
		try {
			response = httpClient.execute(request);
		} catch (IOException e1) {
			return null;
		}

		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			byte[] bytes;
			try {
				bytes = EntityUtils.toByteArray(entity);
			} catch (IOException e) {
				return null;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		httpClient.getConnectionManager().shutdown();
		return null;
	}

	/**
	 * Requires mAddr to be non-null, which view mode or validateInput ensures. Posts the goods,
	 * address fields, device and source ids, the untrimmed auth code and credentials to the URL
	 * under "MAKE_MS_ODR". The dialog used here cannot be cancelled by the user while the order is
	 * in flight.
	 */
	private void requestMakeOrder() {
		String url = settings.getString("MAKE_MS_ODR", "");
		HttpPost request = new HttpPost(url);
		// add goods
		String requestStr = ActivityHelper.toRequestString(mShopcartGoods);
		if (null != requestStr) {
			CLog.v(TAG, "requestStr:" + requestStr);
			String authCode = mAuthCodeEditText.getText().toString();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("goods", requestStr));
			nameValuePairs.add(new BasicNameValuePair("miaoshaId", "" + miaoshaId));

			nameValuePairs.add(new BasicNameValuePair("name", mAddr.name));
			nameValuePairs.add(new BasicNameValuePair("sheng", mAddr.sheng));
			nameValuePairs.add(new BasicNameValuePair("shi", mAddr.shi));
			nameValuePairs.add(new BasicNameValuePair("qu", mAddr.qu));
			nameValuePairs.add(new BasicNameValuePair("detail", mAddr.addrDetail));
			nameValuePairs.add(new BasicNameValuePair("mobile", mAddr.mobile));
			nameValuePairs.add(new BasicNameValuePair("email", mAddr.email));
			nameValuePairs.add(new BasicNameValuePair("from", MyApp.ORDER_FROM));
			nameValuePairs.add(new BasicNameValuePair("idtel", MyApp.tel));
			nameValuePairs.add(new BasicNameValuePair("idimei", MyApp.imei));
			nameValuePairs.add(new BasicNameValuePair("authCode", authCode));
			nameValuePairs.add(new BasicNameValuePair("userId", app.userId));
			nameValuePairs.add(new BasicNameValuePair("encrypt",
					app.accessEncrypt));

			try {
				// Reads the "UMENG_CHANNEL" manifest meta-data as "locates". If the package lookup
				// fails, this is only logged and the parameter is left out.
				ApplicationInfo ai = getPackageManager().getApplicationInfo(
						getPackageName(), PackageManager.GET_META_DATA);
				String uMengLocates = ai.metaData.getString("UMENG_CHANNEL");
				nameValuePairs.add(new BasicNameValuePair("locates",
						uMengLocates));

			} catch (NameNotFoundException e1) {
				CLog.v(TAG, e1.getMessage());
			}

			try {
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			} catch (UnsupportedEncodingException e1) {
				CLog.v("CYDAREN", e1.getMessage());
			}
			new HttpRequestThread(handler, request, MAKE_ORDER_TAG).start();
			showCannotCancelProgressDialog();
		} else {
			Toast.makeText(SecondKillOrderConfirmActivity.this, "购物车内没有有效商品",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GO_ADDR_REQUEST:
			switch (resultCode) {
			// Only ON_RESULT_SELECT replaces the address, and data must be non-null for it. Any
			// other result keeps the current address.
			case AddrSelectActivity.ON_RESULT_SELECT:
				mAddr = (ShouhuoAddr) data.getSerializableExtra("addr");
				renderViewModeAddr(mAddr);
				break;
			}
			break;
		}
	}

	private void renderViewModeAddr(ShouhuoAddr addr) {
		mViewModeAddrName.setText(addr.name);
		// A null part shows as "null" rather than failing. For example, sheng "A", shi "B", qu "C"
		// and detail "D" show as "A B C D".
		String str = addr.sheng + " " + addr.shi + " " + addr.qu + " " + addr.addrDetail;
		CLog.v("wgl", str);
		mViewModeAddrDetail.setText(str);
		mViewModeAddrMobile.setText(addr.mobile);
	}

	/**
	 * One downloader is shared by every row's AsyncBitmapWrapper.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private SimpleAdapter mAdapter;

	/**
	 * Builds one map per item, keyed as the SimpleAdapter from/to arrays expect. "pic" holds an
	 * AsyncBitmapWrapper that ShopcartAsyncBitmapViewBinder binds to the image view. "dbid" is
	 * stored but mapped to no view.
	 */
	private void renderListView(ShopcartGoodsList goodsList) {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < goodsList.size(); i++) {
			ShopcartGoods g = goodsList.get(i);
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", g.getName());
			row.put("price", getString(R.string.fmt_yuan, g.getXjPrice()));
			row.put("size", getString(R.string.shopcart_txt_item_size,
					g.getSize()));
			row.put("count", getString(R.string.fmt_jian, g.getCount()));
			row.put("pic", new AsyncBitmapWrapper(g.getPic(), imageDownloader));
			row.put("dbid", g.getDbId());
			data.add(row);
		}
		mAdapter = new SimpleAdapter(SecondKillOrderConfirmActivity.this,
				data, R.layout.order_confirm_goods_item, new String[] { "name",
						"price", "size", "count", "pic" }, new int[] {
						R.id.nameTextView, R.id.priceTextView,
						R.id.sizeTextView, R.id.numTextView,
						R.id.goodsImageView });
		mAdapter.setViewBinder(new ShopcartAsyncBitmapViewBinder());
		mListLayout.setAdapter(mAdapter);
	}

	/**
	 * This and the lifecycle overrides below only log the callback and then call the superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CLog.v("wgl","-----------------onCreate----------------------");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		CLog.v("wgl","-----------------onRestart----------------------");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		CLog.v("wgl","-----------------onPause----------------------");
		super.onPause();
	}

	@Override
	protected void onResume() {
		CLog.v("wgl","-----------------onResume----------------------");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		CLog.v("wgl","-----------------onDestroy----------------------");
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		CLog.v("wgl","-----------------onStop----------------------");
		super.onStop();
	}

}
