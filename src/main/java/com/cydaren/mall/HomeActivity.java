/*
 * Builds the shop's home screen: a gallery of featured topics with one dot per topic, a search
 * box, and fixed shortcut tiles that open other screens. onLoadCreate sets up the views, then
 * starts two background HTTP requests. Both threads get the same handler, which tells their
 * replies apart by the tag in msg.arg1. The topic reply fills the gallery adapter and rebuilds the
 * dots, and after that, gallery selection moves the lit dot through highlightHint. The daily-show
 * reply is stored, today's date is saved in shared preferences, and a dialog screen opens.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mobclick.android.MobclickAgent;
import com.cydaren.adapter.HomeGalleryAdapter;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.DailyShow;
import com.cydaren.model.SearchCondition;
import com.cydaren.model.Zhuanti;
import com.cydaren.model.ZhuantiListModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({ "unused", "deprecation" })
public class HomeActivity extends LoadingActivity {

	private static final String TAG = "CYDAREN_HOME";
	private EditText mSearchEdit;
	// mGallery and mGalleryAdapter show the topic list. mHintImages holds one dot per topic in
	// gallery order, and mCurrentHighlight is the index of the lit dot, which highlightHint keeps
	// in the range 0 to mHintCount-1.
	Gallery mGallery;
	HomeGalleryAdapter mGalleryAdapter;
	LinearLayout mGalleryHintLayout;
	ArrayList<ImageView> mHintImages;
	int mCurrentHighlight;
	int mHintCount;
	float mDensity;
	// Tags travel with each HttpRequestThread and return in msg.arg1, so they must stay distinct.
	private static final int DAILY_SHOW_TAG=1;
	private static final int ZHUANTI_TAG=0;
	// Empty: this screen starts its requests from onLoadCreate rather than through this inherited
	// hook.
	@Override
	protected void startProgressTaskThread() {

	}

	// The URL comes from the inherited settings under GET_ZHUANTI_LIST. The reply is routed by
	// ZHUANTI_TAG to the gallery branch.
	private void requestZhuanti(){
		String url = settings.getString("GET_ZHUANTI_LIST","");
		HttpRequestThread t = new HttpRequestThread(app.apiCache, handler, url, ZHUANTI_TAG);
		// Sets the cache expiry on the shared api cache for this request only; the daily-show
		// request leaves it at the thread's default.
		t.setCacheExpireTime(500);
		t.start();
	}
	// Fetches the daily show at most once per calendar day while one is stored. It requests only
	// when no date is stored under "daily", when the stored date differs from today's yyyy-MM-dd
	// string, or when the provider has no daily show. For example, a stored date from yesterday
	// triggers a request. The handler then writes today's date, so later calls that same day skip
	// the request. The local settings opened from MyApp.STORE_NAME shadows the inherited settings
	// field that requestZhuanti reads.
	private void requestDailyShow(){
		SharedPreferences settings = this.getSharedPreferences(MyApp.STORE_NAME, MODE_PRIVATE);
		String lastDailyShowDate = settings.getString("daily", null);
		Date now = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		String today = f.format(now);
		CLog.v("CYDAREN_HOME", "setting:"+lastDailyShowDate+" today:"+today);
		DailyShow ds=mProvider.getLastestDailyShow();
		if(lastDailyShowDate==null || !lastDailyShowDate.equals(today) || ds==null){
			String url = settings.getString("GET_DAILY_SHOW","");
			HttpRequestThread t = new HttpRequestThread(app.apiCache, handler, url, DAILY_SHOW_TAG);
			t.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the gallery adapter's cache every time the activity stops being visible.
		mGalleryAdapter.clearCache();
	}
	@Override
	public void onStart(){
		super.onStart();
		// getIntent() is the intent that launched the activity; an APP_EXIT flag in it finishes
		// the activity each time it starts.
		Intent i = getIntent();
		int exit = i.getIntExtra("flag", 0);
		if(exit==ActivityHelper.APP_EXIT){
			finish();
		}
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onRestart(){
		super.onRestart();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		CLog.v(TAG,"onDestroy");
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// The exit flag is read from the new intent itself, because getIntent() keeps returning
		// the launching intent unless setIntent is called.
		int exit = intent.getIntExtra("flag", 0);
		if(exit==ActivityHelper.APP_EXIT){
			finish();
		}
		super.onNewIntent(intent);
	}
	@Override
	public void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.home_activity);
		bLoadingInit=false;
		Intent i = getIntent();
		int exit = i.getIntExtra("flag", 0);
		
		// An exit request skips all view setup and both network requests.
		if(exit==ActivityHelper.APP_EXIT){
			finish();
			CLog.v("CYDAREN","exit");
		}else{
			// Lets the analytics SDK check for app updates on any network, not only Wi-Fi.
			MobclickAgent.setUpdateOnlyWifi(false);
			MobclickAgent.update(this);
			navSelected = ActivityHelper.NAV_SEL_HOME;
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager WM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			WM.getDefaultDisplay().getMetrics(metrics); 
			// The screen density is kept in a field; the width in pixels is handed to the gallery
			// adapter.
			mDensity = metrics.density;
			int widthPixels = metrics.widthPixels;
			TextView titleText=(TextView)findViewById(R.id.textTitle);
			titleText.setText(R.string.home_title);
			mGalleryHintLayout= (LinearLayout)findViewById(R.id.gallery_hint_layout);
			// Reset before the topic reply arrives; until then the hint layout has no dots.
			mCurrentHighlight = 0;
			mHintCount = 0;
			mGallery = (Gallery)findViewById(R.id.gallery1);
			// Gallery selection callbacks are not fired while a fling is in progress, only when it
			// settles, so the dots move once per fling.
			mGallery.setCallbackDuringFling(false);
			mGalleryAdapter = new HomeGalleryAdapter(this, widthPixels);
			mGallery.setAdapter(mGalleryAdapter);
			mGallery.setOnItemSelectedListener(onItemSelectedListenerHandler);
			mGallery.setOnItemClickListener(onItemClickListenerHandler);
			mSearchEdit = (EditText)findViewById(R.id.searchInput);
			mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean b = false;
					// event is null for IME actions without a key event. Only an Enter key press
					// starts a search, and only then is the action consumed; its release is not.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						String searchText = mSearchEdit.getText().toString();
						ActivityHelper.goSearch(HomeActivity.this, searchText,getString(R.string.search_title));
						b=true;
					}
					return b;
				}
			});
			Button btnSearch = (Button)findViewById(R.id.btn_search);
			btnSearch.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					String searchText = mSearchEdit.getText().toString();
					ActivityHelper.goSearch(HomeActivity.this, searchText,getString(R.string.search_title));
				}
			});
			
			View item_layout_health = findViewById(R.id.item_layout_health);
			item_layout_health.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, InfoActivity.class);
					startActivity(intent);
				}
			});
			View item_layout_brands = findViewById(R.id.item_layout_brands);
			item_layout_brands.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(HomeActivity.this, BrandsActivity.class);
					startActivity(intent);
				}
			});
			// The two gender tiles share one category code and differ only in gender. The shoes,
			// outdoor and fans tiles set only a category code and leave gender at the
			// SearchCondition default. Every tile sends the condition and a title under
			// "search_cond" and "search_title".
			View item_layout_sale_male = findViewById(R.id.item_layout_sale_male);
			item_layout_sale_male.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					SearchCondition cond = new SearchCondition();
					cond.gender=SearchCondition.GENDER_MALE;
					cond.catCode="001000000";
					Intent intent = new Intent(HomeActivity.this, GoodsListActivity.class);
					intent.putExtra("search_cond", cond);
					intent.putExtra("search_title", getString(R.string.home_item_sale_male));
					startActivity(intent);
				}
			});
			View item_layout_sale_female = findViewById(R.id.item_layout_sale_female);
			item_layout_sale_female.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					SearchCondition cond = new SearchCondition();
					cond.gender=SearchCondition.GENDER_FEMALE;
					cond.catCode="001000000";
					Intent intent = new Intent(HomeActivity.this, GoodsListActivity.class);
					intent.putExtra("search_cond", cond);
					intent.putExtra("search_title", getString(R.string.home_item_sale_female));
					startActivity(intent);
				}
			});
			View item_layout_sale_shoes = findViewById(R.id.item_layout_sale_shoes);
			item_layout_sale_shoes.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					SearchCondition cond = new SearchCondition();
					cond.catCode="002000000";
					Intent intent = new Intent(HomeActivity.this, GoodsListActivity.class);
					intent.putExtra("search_cond", cond);
					intent.putExtra("search_title", getString(R.string.home_item_sale_shoes));
					startActivity(intent);
				}
			});
			View item_layout_sale_outdoor = findViewById(R.id.item_layout_sale_outdoor);
			item_layout_sale_outdoor.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					SearchCondition cond = new SearchCondition();
					cond.catCode="006000000";
					Intent intent = new Intent(HomeActivity.this, GoodsListActivity.class);
					intent.putExtra("search_cond", cond);
					intent.putExtra("search_title", getString(R.string.home_item_sale_outdoor));
					startActivity(intent);
				}
			});
			View item_layout_sale_fans = findViewById(R.id.item_layout_sale_fans);
			item_layout_sale_fans.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					SearchCondition cond = new SearchCondition();
					cond.catCode="007000000";
					Intent intent = new Intent(HomeActivity.this, GoodsListActivity.class);
					intent.putExtra("search_cond", cond);
					intent.putExtra("search_title", getString(R.string.home_item_sale_fans));
					startActivity(intent);
				}
			});
			// Both requests start only after the adapter and hint layout exist, because their
			// replies update them through the handler.
			requestZhuanti();
			requestDailyShow();
		}
	}


	// Created as a field initializer, so it is bound to the main thread and reply handling may
	// touch views. Each message first dismisses the progress dialog. ActivityHelper.checkError
	// then decides from msg.what whether to go on, and only a 200 response is processed further,
	// with the body string in msg.obj.
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgressDialog();
			if (ActivityHelper.checkError(HomeActivity.this, msg.what, null)) {
				switch (msg.what) {
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:{
					int tag = msg.arg1;
					if(tag==ZHUANTI_TAG){
						String jsonStr = (String) msg.obj;
						ZhuantiListModel z = ZhuantiListModel.parseJSON(jsonStr);
						// A null parse result shows a server-issue alert and leaves the gallery
						// and its dots as they were.
						if (z == null) {
							ActivityHelper.popupAlert(HomeActivity.this, R.string.alert_server_issue, null);
						}
						else{
							List<Zhuanti> list = z.getList();
							// The dots are rebuilt before the adapter gets the list, so
							// highlightHint has one dot for every topic once the new data is
							// shown.
							mHintCount = list.size();
							mHintImages = initGalleryHints(mHintCount);
							mGalleryAdapter.setZhuanti(list);
							mGalleryAdapter.bLoaded = true;
							mGalleryAdapter.notifyDataSetChanged();
						}
					}
					else if(tag==DAILY_SHOW_TAG){
						String jsonStr = (String) msg.obj;
						JSONObject obj = JSON.parseObject(jsonStr);
						// errorCode 0 means success. fastjson's getIntValue also returns 0 when
						// the key is missing, so a reply without errorCode takes this branch too.
						int errorCode=obj.getIntValue("errorCode");
						if(errorCode==0){
							int ds_id=obj.getIntValue("id");
							String ds_title= obj.getString("title");
							String ds_content= obj.getString("content");
							String ds_link= obj.getString("link");
							String ds_publishDate= obj.getString("publishDate");
							DailyShow ds = new DailyShow(ds_id,ds_title,ds_content,ds_link,ds_publishDate);
							// The show is written to the provider only when isDailyExisted reports
							// it absent.
							if (!mProvider.isDailyExisted(ds))
								mProvider.updateDailyShow(ds);
							SharedPreferences settings = getSharedPreferences(MyApp.STORE_NAME, MODE_PRIVATE);
						    SharedPreferences.Editor editor = settings.edit();
						    Date now = new Date();
						    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
						    String today = f.format(now);
						    // Today's date is written only after a successful reply, so a failed
						    // request leaves the old date and the next requestDailyShow tries
						    // again. commit() writes synchronously, and its result is only logged.
						    editor.putString("daily", today);
						    boolean commitSuc =editor.commit();
						    CLog.v(TAG,"today:"+today+" commit:"+commitSuc );
						    //弹出每日分享窗口
						    Intent intent = new Intent(HomeActivity.this,DailyShowDialog.class);
						    startActivity(intent);
						}
					}
					break;
				}
				default:
					break;
				}
			} 
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListenerHandler = new  AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// The tapped item is cast to Zhuanti. Type 0 passes its id and name, type 1 passes its
			// url, and type 2 opens SecondKillListActivity with no extras. Any other type starts
			// nothing, but the transition animation is still applied.
			Zhuanti zt = (Zhuanti)mGalleryAdapter.getItem(position);
			int type=zt.getType();//0 普通专题 1网页专题 2 秒杀专题
			if(type==0){
				Intent intent = new Intent(HomeActivity.this, ZhuantiGoodsActivity.class);
				intent.putExtra("zhuanti_id", zt.getId());
				intent.putExtra("zhuanti_name", zt.getName());
				startActivity(intent);				
			}else if(type==2){
				Intent intent = new Intent(HomeActivity.this, SecondKillListActivity.class);
				startActivity(intent);	
			}else if(type==1){
				Intent intent = new Intent(HomeActivity.this, WebviewActivity.class);
				intent.putExtra("url", zt.getUrl());
				startActivity(intent);
			}
			overridePendingTransition(R.anim.slide_top_to_bottom, R.anim.my_alpha_action);
		}
	};
	
	private AdapterView.OnItemSelectedListener onItemSelectedListenerHandler = new AdapterView.OnItemSelectedListener(){
		public void onItemSelected(AdapterView<?> parent, View view, int position, long i) {
			// Each settled selection is forwarded to highlightHint with the raw gallery position.
			highlightHint(position);
		}
		public void onNothingSelected(AdapterView<?> arg0) {
			CLog.v("CYDAREN", "gallery onNothing selected");
		}
	};
	// Removes any old dots, then adds number new dots of 10 by 10 raw pixels with a 2-pixel left
	// margin. The first dot is lit and the rest are dark. The list is returned in layout order, so
	// index i is the dot for topic i.
	private ArrayList<ImageView> initGalleryHints(int number) {
		ArrayList<ImageView> imgs = new ArrayList<ImageView>(); 
		mGalleryHintLayout.removeAllViews();
		for (int i = 0; i < number; i++) { 
			ImageView hintView = new ImageView(this); 
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 
					10, 10); 
			layoutParams.setMargins(2, 0, 0, 0); 
			hintView.setLayoutParams(layoutParams); 
			if (i == 0) { 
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
		// The position is reduced modulo the topic count, so a position past the list end still
		// maps to a dot: with 5 topics, position 7 lights dot 2. Only the previously lit dot and
		// the new one change image.
		int i = pos % mHintCount;
		if(mCurrentHighlight != i){
			//setting the old one to gray
			mHintImages.get(mCurrentHighlight).setImageResource(R.drawable.gallery_dark_hint);
			//highlight the new image
			mHintImages.get(i).setImageResource(R.drawable.gallery_light_hint);
			mCurrentHighlight = i;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CLog.v("wgl","onBackPress");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event (repeat count 0) opens the confirmation dialog. Confirming
		// calls ActivityHelper.exitApp, and cancelling just closes the dialog. Every key, Back
		// included, returns false without calling super.onKeyDown.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		    builder.setMessage(R.string.alert_exit_message);
		    builder.setTitle(R.string.alert_exit_title);
		    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ActivityHelper.exitApp(HomeActivity.this);
				}
				});
		    builder.setNegativeButton(R.string.quxiao, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				});
		    builder.create().show();
		}
		return false;
	}

}
