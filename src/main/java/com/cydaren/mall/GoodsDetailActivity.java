/*
 * Shows one product's details: price fields, available sizes, a property table and a picture
 * gallery with dot hints, plus actions that add it to the shopping cart or to favourites. The
 * model arrives either whole in the intent, and is drawn at once, or as an id that
 * requestGoodsDetail posts. The detail and add-favourite replies come back to one handler, told
 * apart by the tag in msg.arg1. initUiState reads mGoodsDetail throughout and builds the gallery
 * adapter whose cache onStop clears, so it runs only once a model with error code 0 is held. The
 * cart and favourite buttons check for such a model before using it.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mobclick.android.MobclickAgent;
import com.cydaren.adapter.GoodsDetailAdapter;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.GoodsDetailModel;
import com.cydaren.model.GoodsPicture;
import com.cydaren.model.GoodsProp;
import com.cydaren.model.GoodsSku;
import com.cydaren.model.ShopcartGoods;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class GoodsDetailActivity extends LoadingActivity {
	private static final String TAG = "CYDAREN_GoodsDetailActivity";
	
	// Gallery widget
	private Gallery mGallery;
	/**
	 * Created in initUiState; it stays null until a model is shown, which is why onStop tests it
	 * before clearing its cache.
	 */
	private GoodsDetailAdapter mAdapter;
	//gallery hints layout
	private LinearLayout mGalleryHintLayout;
	// the number of gallery hints
	private int mHintCount;
	/**
	 * Index of the hint dot now lit; highlightHint reads it to dim the old dot.
	 */
	private int mCurrentHighlight;
	
	/**
	 * One dot per picture, in picture order, so picture i's dot is entry i.
	 */
	private ArrayList<ImageView> mHintImages;
	
	private LinearLayout propertyTable;
	
	private LayoutInflater mInflater;
	/**
	 * Screen width in pixels, read once in onLoadCreate and handed to the gallery adapter.
	 */
	private int widthPixels;
	
	
	/**
	 * Set only when the intent carries no model; it is 0 if "goods_id" is also absent.
	 */
	private long mGoodsId;

	/**
	 * Taken from the intent or replaced by each parsed detail reply, including one with a nonzero
	 * error code; the buttons and initUiState read it.
	 */
	private GoodsDetailModel mGoodsDetail;

	/**
	 * These tags come back in msg.arg1.
	 */
	private final static int GET_DETAIL_TAG = 0;
	private final static int ADD_FAV_TAG = 1;

	private TextView textGoodsMarketPr;
	private TextView textGoodsName;
	private TextView textGoodsCydarenPr;
	private TextView textGoodsDeliveryPr;
	private TextView textGoodsChima;
	private TextView textBrand;

	// 商品详情及添加收藏夹请求的返回处理
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			hideProgressDialog();

			if (!ActivityHelper.checkError(GoodsDetailActivity.this, msg.what, null))
				return;

			switch (msg.what) {

			// Both request kinds share this case; the tag decides which parser runs.
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:

				int tag = msg.arg1;

				if (tag == GET_DETAIL_TAG) {

					String json = (String) msg.obj;
					mGoodsDetail = GoodsDetailModel.parseJSON(json);
					// A null model means the reply could not be parsed as a detail; a parsed reply
					// with a nonzero error code is kept but not drawn.
					if (mGoodsDetail == null) {
						ActivityHelper.popupAlert(GoodsDetailActivity.this,
								R.string.alert_server_issue, null);
						return;
					}

					if (mGoodsDetail.getErrorCode() == 0) {
						initUiState();
					}
				} else if (tag == ADD_FAV_TAG) {
					String json = (String) msg.obj;
					
					JSONObject obj = ActivityHelper.parseJSON(GoodsDetailActivity.this, json, null);
					if (obj == null) {
						return;
					}
					
					// Only a zero code gives feedback; other codes end silently in this handler.
					long errorCode = obj.getLong("errorCode");
					if (errorCode == 0) {
						CLog.v(TAG, "add fav succ");
						
						ActivityHelper.popupAlert(GoodsDetailActivity.this, getString(R.string.goods_detail_add_fav_suc));
					}
				}
				break;
			default:
				break;
			}

		}
	};
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.goods_detail_activity);

		TextView titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(R.string.goods_detail_title);

		textGoodsMarketPr = (TextView) findViewById(R.id.text_goods_market_pr);
		textGoodsName = (TextView) findViewById(R.id.text_goods_name);
		textGoodsCydarenPr = (TextView) findViewById(R.id.text_goods_cydaren_pr);
		textGoodsDeliveryPr = (TextView) findViewById(R.id.text_goods_delivery_pr);
		textGoodsChima = (TextView) findViewById(R.id.text_goods_chima);
		textBrand = (TextView) findViewById(R.id.text_brand);
		
		propertyTable = (LinearLayout)findViewById(R.id.property_table);

		mGalleryHintLayout = (LinearLayout)findViewById(R.id.gallery_hint_layout);
		
		mGallery = (Gallery)findViewById(R.id.gallery1);

		mInflater = LayoutInflater.from(this);
		
		DisplayMetrics metrics = new DisplayMetrics(); 
		WindowManager WM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		WM.getDefaultDisplay().getMetrics(metrics);
		
		widthPixels = metrics.widthPixels;
		
		// With this off, the Gallery calls the selection listener only once a fling settles, so
		// the dots do not step through every passing picture.
		mGallery.setCallbackDuringFling(false);
		mGallery.setOnItemSelectedListener(onItemSelectedListenerHandler);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long i) {
				
				// Passes the whole model and the tapped picture position.
				Intent intent = new Intent(GoodsDetailActivity.this, GoodsGalleryActivity.class);
				intent.putExtra("goods", mGoodsDetail);
				intent.putExtra("position", position);
				startActivity(intent);
			}			
		});
		
		Button btnReturn = (Button) findViewById(R.id.title_back_btn);
		btnReturn.setVisibility(View.VISIBLE);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});



		View btnAddShopcart = findViewById(R.id.btn_add_shopcart);
		btnAddShopcart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// add to shopcart dialog
				// 如果选择， 添加成功后询问是否前去支付

				MobclickAgent.onEvent(GoodsDetailActivity.this, "add_shopcart");
				
				// Nothing to pick from until the detail has loaded.
				if (mGoodsDetail == null || mGoodsDetail.getErrorCode() != 0)
					return;
				List<GoodsSku> skus = mGoodsDetail.getSkus();
				// One entry per SKU in SKU order, so the dialog's which index maps straight back
				// to getSkus().
				String[] sizes = new String[skus.size()];
				for (int i = 0; i < sizes.length; i++) {
					sizes[i] = skus.get(i).getSize();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						GoodsDetailActivity.this);

				// -1 preselects nothing, so a size is chosen only by a tap, and that tap also
				// closes the dialog.
				builder.setTitle(R.string.goods_detail_sel_size)
						.setSingleChoiceItems(sizes, -1,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										String selSize = mGoodsDetail
												.getSkus().get(which).getSize();
										// 添加尺寸到购物车
										askWhetherGoPay(selSize);
										dialog.dismiss();
									}
								});

				AlertDialog dialog = builder.create();
				dialog.show();
			}

		});

		View btnAddFav = findViewById(R.id.btn_add_fav);
		btnAddFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// add to favorite

				requestAddFav();
			}

		});

		Intent intent = getIntent();
		// A model passed in skips the request: loading init is turned off and the UI is drawn at
		// once. Otherwise the id is fetched and initUiState waits for the reply.
		mGoodsDetail = (GoodsDetailModel) intent.getSerializableExtra("goods");
		if (mGoodsDetail == null) {
			mGoodsId = intent.getLongExtra("goods_id", 0);

			requestGoodsDetail();
		}
		else {
			bLoadingInit = false;
			
			initUiState();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// mAdapter is still null if no model was shown.
		if (mAdapter != null)
			mAdapter.clearCache();
		CLog.v(TAG, "onStop");
	}

	@Override
	protected void startProgressTaskThread() {
		
	}

	protected void initUiState() {

		// Each price is the number followed by the localized currency word. Prices are floats
		// printed by Float.toString, so 199 shows as 199.0, while delivery is a long and shows as
		// 199.
		String yuan = this.getString(R.string.yuan);

		// apply price, texts into views
		textGoodsMarketPr.setText(Float.toString(mGoodsDetail.getMarketPrice())
				+ yuan);
		textGoodsName.setText(mGoodsDetail.getName());
		textGoodsCydarenPr.setText(Float.toString(mGoodsDetail.getXjPrice())
				+ yuan);
		textGoodsDeliveryPr.setText(Long.toString(mGoodsDetail
				.getDeliveryPrice()) + yuan);

		// Sizes are joined with a trailing slash, so S, M and L give "S/M/L/". With no SKUs the
		// string stays empty and the out-of-stock text is shown instead.
		String chima = "";
		List<GoodsSku> skus = mGoodsDetail.getSkus();
		for (int i = 0; i < skus.size(); i++) {
			GoodsSku sku = skus.get(i);
			chima += sku.getSize() + "/";
		}
		if (chima.equals(""))
			textGoodsChima.setText(this.getString(R.string.goods_detail_wuhuo));
		else
			textGoodsChima.setText(chima);

		textBrand.setText(mGoodsDetail.getBrand());
		
		// 添加属性表
		List<GoodsProp> props = mGoodsDetail.getProps();
		
		// Each property becomes one inflated "name:" and value row appended to propertyTable. Rows
		// are never removed here, so the table grows with each initUiState call.
		for (int i = 0; i < props.size(); i++) {
			GoodsProp prop = props.get(i);
			LinearLayout row = (LinearLayout)mInflater.inflate(R.layout.goods_prop_row, null);
			TextView keyText = (TextView)row.findViewById(R.id.prop_key);
			keyText.setText(prop.getName() + ":");
			
			TextView valText = (TextView)row.findViewById(R.id.prop_val);
			valText.setText(prop.getVal());
			
			propertyTable.addView(row);
		}
		
		// initGalleryHints lights the first dot, so the tracked index starts at 0 to match.
		mCurrentHighlight = 0;
		
		// 更新Galllery
		List<GoodsPicture> pics = mGoodsDetail.getPictures();
		// One hint per picture; highlightHint wraps positions by this count.
		mHintCount = pics.size();
		mHintImages = initGalleryHints(mHintCount);
		
		mAdapter = new GoodsDetailAdapter(GoodsDetailActivity.this, widthPixels);
        mAdapter.setPictures(pics);
        
        mAdapter.bLoaded = true;
        
        mGallery.setAdapter(mAdapter);

	}

	// 添加收藏夹
	private void requestAddFav() {
		
		// A user who is not logged in is sent to sign-in, and no favourite request is made. Nor is
		// one made before the detail has loaded.
		if (!app.bLogined) {

			// 未登录
			Intent intent = new Intent(this, SigninActivity.class);
			// Sign-in is opened with plain startActivity and no result, so the favourite has to be
			// tapped again after logging in.
			this.startActivity(intent);			
		} else if (mGoodsDetail != null && mGoodsDetail.getErrorCode() == 0) {
			
			
			// The request carries the app's userId and accessEncrypt values, the goods id, and the
			// current xj price as curPr.
			String url = settings.getString("ADD_FAV", "");

			HttpPost request = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", app.userId));
			params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
			params.add(new BasicNameValuePair("goodsId", Long.toString(mGoodsDetail.getId())));
			params.add(new BasicNameValuePair("curPr", Float.toString(mGoodsDetail.getXjPrice())));
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				Log.e("CYDAREN", e1.getMessage());
			}
	
			// The tag makes the handler treat the reply as an add-favourite result; unlike the
			// reset and detail flows, no progress dialog is shown here.
			new HttpRequestThread(handler,
					request, ADD_FAV_TAG).start();
	
			
		}
		
	}

	private void requestGoodsDetail() {

		String url = settings.getString("GET_GOODS_DETAIL", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", Long.toString(mGoodsId)));
		// Also sent is the channel stored under UMENG_CHANNEL, or an empty string if that setting
		// is missing.
		String channel = settings.getString("UMENG_CHANNEL", "");
		params.add(new BasicNameValuePair("channel", channel));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			Log.e("CYDAREN", e1.getMessage());
		}

		new HttpRequestThread(handler,
				request, GET_DETAIL_TAG).start();

	}

	private void askWhetherGoPay(String selectSize) {

		// 添加到购物车
		ShopcartGoods g = new ShopcartGoods();
		// The cart item is built from the loaded model with the chosen size and a count of 1,
		// handed to mProvider, and then the cart count is refreshed.
		g.setComid(mGoodsDetail.getId());
		g.setName(mGoodsDetail.getName());
		g.setPic(mGoodsDetail.getSpic());
		g.setSize(selectSize);
		g.setCount(1);
		g.setMarketPrice(mGoodsDetail.getMarketPrice());
		g.setXjPrice(mGoodsDetail.getXjPrice());
		
		mProvider.addShopcartGoods(g);

		refreshShopcartNum();
		
		// The back key cannot dismiss this dialog. Continuing leaves the user on this page, and
		// paying opens the cart.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.goods_detail_likezhifu))
				.setCancelable(false)
				.setNegativeButton(
						getString(
								R.string.goods_detail_jixu),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
							}
						})

				.setPositiveButton(
						getString(
								R.string.goods_detail_likezhifu),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								Intent intent = new Intent(
										GoodsDetailActivity.this,
										ShopcartActivity.class);
								startActivity(intent);

							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	private ArrayList<ImageView> initGalleryHints(int number) {
		
		ArrayList<ImageView> imgs = new ArrayList<ImageView>();
		
		// Each dot is 10x10 pixels with a 2-pixel left margin; only the first starts light,
		// matching mCurrentHighlight = 0.
		for (int i = 0; i < number; i++) {
			ImageView hintView = new ImageView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10,10);
			layoutParams.setMargins(2, 0, 0, 0);
			hintView.setLayoutParams(layoutParams);
			
			if (i == 0)
				hintView.setImageResource(R.drawable.gallery_light_hint);
			else
				hintView.setImageResource(R.drawable.gallery_dark_hint);	
			
			// Dots are appended to the hint layout, so a second call would add another set beside
			// the first.
			mGalleryHintLayout.addView(hintView);
			imgs.add(hintView);
		}
		
		return imgs;
		
	}
	

	private void highlightHint(int pos) {
		// The gallery position is wrapped into the dot range; with 4 pictures, position 6 gives 6
		// % 4 = 2 and lights dot 2. Only the old and new dots change, and nothing happens when the
		// position maps to the dot already lit.
		int i = pos % mHintCount;
		if (mCurrentHighlight != i) {
			mHintImages.get(mCurrentHighlight).setImageResource(R.drawable.gallery_dark_hint);
			mHintImages.get(i).setImageResource(R.drawable.gallery_light_hint);
			mCurrentHighlight = i;
		}
	}
	/**
	 * Registered on the gallery in onLoadCreate; the selected position drives the dot highlight.
	 */
	private AdapterView.OnItemSelectedListener onItemSelectedListenerHandler = new AdapterView.OnItemSelectedListener() {
 
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long i) {
			
			highlightHint(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			CLog.v("CYDAREN", "gallery onNothing selected");	
		}
	};	
}
