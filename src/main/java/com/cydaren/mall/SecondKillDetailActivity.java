/*
 * Shows a flash-sale product detail screen. Price, name, stock counts and the sale window come
 * from the launching Intent; sizes, brand, properties, delivery price and pictures come from a
 * GoodsDetailModel that is either passed in or fetched over HTTP. onLoadCreate binds views and
 * listeners, then either calls initUiState directly or starts a request whose reply reaches the
 * shared handler, which parses it and then calls initUiState. initUiState compares a
 * server-corrected clock with the sale window to start a countdown and set the buy button's state,
 * then fills the size, property and picture sections.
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
import com.cydaren.mall.util.MyCountDownTimer;
import com.cydaren.model.GoodsDetailModel;
import com.cydaren.model.GoodsPicture;
import com.cydaren.model.GoodsProp;
import com.cydaren.model.GoodsSku;
import com.cydaren.model.SecondKillGoodsItem;
import com.cydaren.model.ShopcartGoods;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SecondKillDetailActivity extends LoadingActivity {
	private static final String  TAG = "CYDAREN_SecondKillDetailActivity";
	private Gallery mGallery;
    private GoodsDetailAdapter mAdapter;
    private LinearLayout mGalleryHintLayout;
    private ArrayList<ImageView> mHintImages;
    /**
     * Index into mHintImages of the dot currently lit; highlightHint relies on it to darken the
     * previous dot before lighting the new one.
     */
    private int mCurrentHighlight;
    /**
     * Number of pictures, used as the modulus that maps a gallery position to a dot index.
     */
    private int mHintCount;
    private int widthPixels;
    private GoodsDetailModel mGoodsDetail;
    private LayoutInflater mInflater;
    private TextView textGoodsMarketPr;
    private TextView textInitCount;
    private TextView textGoodsName;
    private TextView textGoodsCydarenPr;
    private TextView textGoodsDeliveryPr;
    private TextView textGoodsChima;
    private TextView textBrand;
    private LinearLayout propertyTable;
    private TextView secondKill_date;
    private TextView second_kill;
    private TextView countDownTime;
    private MyCountDownTimer timer;
    long timestamp;//修正后的时间,与服务器时间一样
	long timstapDiffer;//与服务器时间差异
	long beginTime;//秒杀开始时间
	long endTime;//秒杀结束时间
    /**
     * Sent with each HttpRequestThread and read back from msg.arg1, so the two values must stay
     * distinct.
     */
    private static final int GET_DETAIL_TAG = 0;
    private static final int ADD_FAV_TAG   = 1;
    private long mGoodsId;
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.secondkill_detail_activity);
		
		Intent intent = getIntent();
		// With no extra the difference is 0 and the local clock is used unchanged.
		timstapDiffer = getIntent().getLongExtra("timstapDiffer", 0);
		// The difference is local minus server time: if the device runs 2000 ms ahead,
		// timstapDiffer is 2000 and subtracting it gives server time.
		timestamp = System.currentTimeMillis()-timstapDiffer;
		// Both bounds are epoch milliseconds; if both extras are missing they are 0, so timestamp
		// >= beginTime and endTime - timestamp <= 0, and initUiState shows the sale as ended.
		beginTime = getIntent().getLongExtra("beginTime", 0);
		endTime = getIntent().getLongExtra("endTime", 0);
		
    	TextView titleTextView = (TextView)findViewById(R.id.textTitle);
    	titleTextView.setText(R.string.goods_detail_title);
		
    	secondKill_date = (TextView)findViewById(R.id.secondKill_date);
    	second_kill = (TextView)findViewById(R.id.btn_add_shopcart);
    	countDownTime = (TextView)this.findViewById(R.id.countDownTime);
    	
		textGoodsMarketPr = (TextView)findViewById(R.id.text_goods_market_pr);
		textInitCount = (TextView)findViewById(R.id.initCount_id);
		textGoodsName = (TextView)findViewById(R.id.text_goods_name);
		textGoodsCydarenPr = (TextView)findViewById(R.id.text_goods_cydaren_pr);
		textGoodsDeliveryPr = (TextView)findViewById(R.id.text_goods_delivery_pr);
		textGoodsChima = (TextView)findViewById(R.id.text_goods_chima);
		textBrand = (TextView) findViewById(R.id.text_brand);
	    propertyTable = (LinearLayout)findViewById(R.id.property_table);
		mGalleryHintLayout = (LinearLayout)findViewById(R.id.gallery_hint_layout);
	    mGallery = (Gallery)findViewById(R.id.gallery1);
	    mInflater = LayoutInflater.from(this);
		// width
		DisplayMetrics dm = new DisplayMetrics();
        WindowManager WM = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        WM.getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels, handed to GoodsDetailAdapter when the gallery is built.
        widthPixels = dm.widthPixels;     
	    // Selection callbacks arrive only after a fling settles, so the dots change once per fling
	    // rather than for every picture that passes.
	    mGallery.setCallbackDuringFling(false);
	    mGallery.setOnItemSelectedListener(onItemSelectedListenerHandler);
	    mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		Intent intent = new Intent(SecondKillDetailActivity.this, GoodsGalleryActivity.class);
	    		// The gallery only has items after initUiState ran, which needs mGoodsDetail, so
	    		// the model is set by the time a click can happen.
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
	        public void onClick(View v) {
	        	MobclickAgent.onEvent(SecondKillDetailActivity.this, "add_shopcart");
				List<GoodsSku> skus = mGoodsDetail.getSkus();	
	            String[] sizes = new String[skus.size()];
	            for (int i = 0; i < sizes.length; i++) {
	                sizes[i] = skus.get(i).getSize();
	            }
	            AlertDialog.Builder builder = new AlertDialog.Builder(SecondKillDetailActivity.this); 
	            // Passing -1 preselects no size, and tapping a size acts at once without any
	            // confirm button.
	            builder.setTitle(R.string.goods_detail_sel_size).setSingleChoiceItems(sizes, -1, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// The index is valid for the model's SKU list because the sizes array was
						// built from that same list in the same order.
						String selSize = mGoodsDetail.getSkus().get(which).getSize();
						dialog.dismiss();
						Intent intent = new Intent(SecondKillDetailActivity.this, SecondKillOrderConfirmActivity.class);
						intent.putExtra("changci_id", getIntent().getIntExtra("changci_id", 0));
	        			ShopcartGoods g = new ShopcartGoods();
	        			// Id, prices, name and picture are copied from this screen's Intent
	        			// extras; only the size comes from mGoodsDetail.
	        			g.setComid(getIntent().getLongExtra("goods_id", 0));
	        			g.setMarketPrice(getIntent().getFloatExtra("marketPrice", 0f));
	        			//秒杀价格
	        			g.setXjPrice(getIntent().getFloatExtra("sKPrice", 0f));
	        			g.setName(getIntent().getStringExtra("comName"));
	        			g.setPic(getIntent().getStringExtra("picUrl"));
						g.setSize(selSize);
						intent.putExtra("shopcartGoods", g);
						// Finishing before starting the confirmation screen removes this one from
						// the back stack, so pressing back there does not return here.
						finish();
						startActivity(intent);
					}						
	            });
	            AlertDialog ad = builder.create();
	            ad.show();	
	         }
	    });
	    
	    View btnAddFav = findViewById(R.id.btn_add_fav);
	    btnAddFav.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	requestAddFav();
	        }
	    });
	    
	    mGoodsDetail = (GoodsDetailModel)intent.getSerializableExtra("goods");
	    // When the caller passed a full model no request is sent; otherwise goods_id is used only
	    // to fetch it.
	    if(mGoodsDetail == null) {
	    	mGoodsId = intent.getLongExtra("goods_id", 0);
	    	requestGoodsDetail();
	    } else {	    
	    	bLoadingInit = false;
	        initUiState();
	    }	    
	}
	
	
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			// The progress dialog is hidden for every reply, whether it is a success or an error.
			hideProgressDialog();
			// A false result from checkError ends processing before any parsing happens.
			if(!ActivityHelper.checkError(SecondKillDetailActivity.this, msg.what, null))
				return;
			switch(msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
				// Both replies are routed by arg1, not by what.
				int tag = msg.arg1;
				if(tag == GET_DETAIL_TAG) {					
					String json = (String)msg.obj;
					mGoodsDetail = GoodsDetailModel.parseJSON(json);	
					// A reply that cannot be parsed shows the server-issue alert, while a parsed
					// reply with a nonzero errorCode leaves the screen unfilled and shows nothing.
					if(mGoodsDetail == null) {
						ActivityHelper.popupAlert(SecondKillDetailActivity.this, 
								R.string.alert_server_issue, null);
						return;
					}
					if(mGoodsDetail.getErrorCode() == 0) {
						initUiState();
					} 
					
				} else if(tag == ADD_FAV_TAG) {
					String json = (String)msg.obj;
					JSONObject jobj = ActivityHelper.parseJSON(SecondKillDetailActivity.this, json, null);
					if(jobj != null) {
						long error = jobj.getLong("errorCode");
						// Only errorCode 0 shows the success alert; any other code ends without a
						// message.
						if(error == 0) {
							CLog.v(TAG, "add fav succ");
							ActivityHelper.popupAlert(SecondKillDetailActivity.this, getString(R.string.goods_detail_add_fav_suc));						
						} 					
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	private AdapterView.OnItemSelectedListener onItemSelectedListenerHandler
        = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long i) {
                highlightHint(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            	CLog.v("CYDAREN", "gallery onNothing selected");
            }
        };
    
        
    /**
     * Left empty: this screen starts its own request from onLoadCreate.
     */
    @Override
    protected void startProgressTaskThread() {
    }
	
    @Override 
    protected void onStop() {
    	super.onStop();
    	// mAdapter is still null if the screen stops before initUiState has run.
    	if(mAdapter != null){
    		mAdapter.clearCache();
    	}
    	CLog.v(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
    	// A timer exists only when initUiState started a countdown; it is cancelled before the
    	// superclass teardown.
    	if (timer != null) {
    		timer.cancelAll();
    	}
    	super.onDestroy();
    }
    
    protected void initUiState() {
    	String yuan = getString(R.string.yuan);
    	String jian = getString(R.string.jian);
    	// The float is concatenated as is, so a price of 99 shows as "99.0" followed by the unit.
    	textGoodsMarketPr.setText(getIntent().getFloatExtra("marketPrice", 0f) + yuan);
    	textGoodsName.setText(getIntent().getStringExtra("comName"));
    	textGoodsCydarenPr.setText(getIntent().getFloatExtra("sKPrice", 0f) + yuan);
    	textInitCount.setText(getIntent().getLongExtra("initSaleCount", 0) + jian);
    	
    	textGoodsDeliveryPr.setText(mGoodsDetail.getDeliveryPrice() + yuan);
    	
    	
    	long saledCount = getIntent().getLongExtra("saledCount", 0);
    	long initSaleCount = getIntent().getLongExtra("initSaleCount", 0);
    	
		// Both the pattern and the time zone come from string resources, so the sale times display
		// in that zone whatever the device zone is.
		SimpleDateFormat sf = new SimpleDateFormat(getString(R.string.date_formate_str));
		sf.setTimeZone(TimeZone.getTimeZone(getString(R.string.TimeZONE_ID_China)));
		String bg=sf.format(new Date(beginTime));
		String endTimeStr = sf.format(new Date(endTime));
		secondKill_date.setText(getString(R.string.second_kill_curent_changci, bg, endTimeStr));
		
		SecondKillGoodsItem gItem = new SecondKillGoodsItem();
		gItem.setBeginTime(beginTime);
		gItem.setEndTime(endTime);
		gItem.setTimestamp(timestamp);
		gItem.setTimstapDiffer(timstapDiffer);
		
		// Example: beginTime 10:00:00 and timestamp 09:59:30 take the else branch, giving a 30000
		// ms countdown with 1000 ms ticks, flagged false, and a disabled gray button.
		if(timestamp>=beginTime){//秒杀已经开始
			if((endTime - timestamp)>0){
				// When the sale is running, the countdown is the time left until endTime and is
				// flagged true.
				timer = new MyCountDownTimer(this, (endTime - timestamp), 1000, true, countDownTime, second_kill, gItem);
				timer.start();
				second_kill.setText(R.string.secondkilllist_beginSecondKill);
				second_kill.setEnabled(true);
				second_kill.setBackgroundResource(R.drawable.btn_red);
			}else{
				second_kill.setText(R.string.secondkilllist_endSecondKill);
				second_kill.setEnabled(false);
				second_kill.setBackgroundResource(R.drawable.btn_gray);
			}
		}else{
			timer = new MyCountDownTimer(this, (beginTime-timestamp), 1000, false, countDownTime, second_kill, gItem);
			timer.start();
			second_kill.setText(R.string.secondkilllist_willBegin);
			second_kill.setEnabled(false);
			second_kill.setBackgroundResource(R.drawable.btn_gray);
		}
    	
    	//库存是不是还有
	    if(initSaleCount - saledCount<=0){
	    	second_kill.setText(R.string.second_kill_allSaled);
			second_kill.setEnabled(false);
			second_kill.setBackgroundResource(R.drawable.btn_gray);
	    }
	    
    	String chima = "";
    	List<GoodsSku> skus = mGoodsDetail.getSkus();
		for(int i = 0; i < skus.size(); i++) {
			GoodsSku sku = skus.get(i);
			// Each size is followed by a slash, so S, M and L give "S/M/L/"; an empty SKU list
			// leaves the string empty and shows the out-of-stock text.
			chima += sku.getSize() + "/";
		}
		if(chima.equals("")) {
			textGoodsChima.setText(getString(R.string.goods_detail_wuhuo));
		} else {
			textGoodsChima.setText(chima);
		}
		
		textBrand.setText(mGoodsDetail.getBrand());

		List<GoodsProp> props = mGoodsDetail.getProps();
		for(int i = 0; i < props.size(); i++) {
			GoodsProp prop = props.get(i);
			// Property rows are appended to propertyTable, not replaced, one row per GoodsProp.
			LinearLayout row = (LinearLayout)mInflater.inflate(
					R.layout.goods_prop_row, null);
			TextView keyText = (TextView)row.findViewById(R.id.prop_key);
			keyText.setText(prop.getName() + ":");
			TextView valText = (TextView)row.findViewById(R.id.prop_val);
			valText.setText(prop.getVal());
			propertyTable.addView(row);
		}
    	
		// The reset to 0 matches initGalleryHints, which lights the first dot.
		mCurrentHighlight = 0;
		List<GoodsPicture> pics = mGoodsDetail.getPictures();
    	mHintCount = pics.size();
        mHintImages = initGalleryHints(mHintCount);	
        mAdapter = new GoodsDetailAdapter(this, widthPixels);  
        mAdapter.setPictures(pics);
        // bLoaded is set directly because the pictures were just supplied through setPictures.
        mAdapter.bLoaded = true;
        mGallery.setAdapter(mAdapter);	
    }
    
    private void requestAddFav() {
    	// A user who is not logged in is sent to the sign-in screen and no request is made, so
    	// they must tap the favourite button again afterwards.
    	if(!app.bLogined) {
    		Intent intent = new Intent(this, SigninActivity.class);  
    		startActivity(intent);
    	} else {
	    	// The endpoint comes from settings under ADD_FAV, with an empty string if the key is
	    	// absent.
	    	String url = settings.getString("ADD_FAV", "");	
			HttpPost request = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userId", app.userId));
			params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
			params.add(new BasicNameValuePair("goodsId", 
					Long.toString(mGoodsDetail.getId())));
			// The price sent is the model's XjPrice, not the flash-sale price from the Intent.
			params.add(new BasicNameValuePair("curPr", 
					Float.toString(mGoodsDetail.getXjPrice())));
			
			try {
				request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				CLog.v("CYDAREN", e.getMessage());
			}
			// The reply reaches handler with arg1 set to ADD_FAV_TAG.
			new HttpRequestThread(handler, request, ADD_FAV_TAG).start();
    	}	    	
    }
    
    private void requestGoodsDetail() {
    	String url = settings.getString("GET_GOODS_DETAIL", "");	
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The only parameter is the id read from the goods_id extra.
		params.add(new BasicNameValuePair("id", Long.toString(mGoodsId)));
		
		try {
			request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			CLog.v("CYDAREN", e.getMessage());
		}
		new HttpRequestThread(handler, request, GET_DETAIL_TAG).start();
    }
    
    private ArrayList<ImageView> initGalleryHints(int number) {
		ArrayList<ImageView> imgs = new ArrayList<ImageView>();
		for(int i = 0; i < number; ++i) {
			ImageView hintView = new ImageView(this);
			LinearLayout.LayoutParams layoutParams 
				= new LinearLayout.LayoutParams(10, 10);
			layoutParams.setMargins(2, 0, 0, 0);
			hintView.setLayoutParams(layoutParams);
			// The first dot starts lit, matching mCurrentHighlight = 0 from initUiState.
			if(i == 0) {
				hintView.setImageResource(R.drawable.gallery_light_hint);
			} else {
				hintView.setImageResource(R.drawable.gallery_dark_hint);
			}
			mGalleryHintLayout.addView(hintView);
			imgs.add(hintView);
		}
		return imgs;
	}

	private void highlightHint(int pos) {
		// The modulo folds any gallery position onto a dot: with 5 pictures, position 7 maps to
		// dot 2.
		int n = pos % mHintCount;
		// When the same dot is selected again nothing is redrawn.
		if(mCurrentHighlight != n) {
			mHintImages.get(mCurrentHighlight)
				.setImageResource(R.drawable.gallery_dark_hint);
			mHintImages.get(n).setImageResource(R.drawable.gallery_light_hint);
			mCurrentHighlight = n;
		}
	}
}
