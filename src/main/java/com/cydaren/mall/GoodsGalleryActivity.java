/*
 * Shows a goods item's pictures full-width in a swipeable gallery, with a "current/total" title,
 * one hint dot per picture, and the item's name and price. The item either arrives serialized in
 * the launching intent, which fills the screen at once and jumps to the given position, or is
 * fetched by startProgressTaskThread, whose POST reply the handler parses and passes to
 * initUiState. Selecting a picture updates the title and moves the lit dot; mHintImages and
 * mCurrentHighlight together track which dot is lit. Tapping anywhere, tapping a picture or
 * pressing back closes the screen, and the detail button opens the full detail screen in its
 * place.
 */
package com.cydaren.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydaren.adapter.GoodsGalleryAdapter;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.GoodsDetailModel;
import com.cydaren.model.GoodsPicture;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class GoodsGalleryActivity extends LoadingActivity {
	private static final String TAG = "CYDAREN_GoodsGalleryActivity";
	/**
	 * Filled with the 1-based position and the picture count, e.g. the third of eight pictures
	 * gives "3/8".
	 */
	String mTitleFormat = "%d/%d";
	
	Gallery mGallery;
	GoodsGalleryAdapter mAdapter;
	
	TextView mTitleTextView;
	TextView mNameTextView;
	TextView mPriceTextView;
	LinearLayout mGalleryHintLayout;
	
	/**
	 * Starts empty and is replaced by initGalleryHints with one dot per picture; highlightHint
	 * indexes into it with mCurrentHighlight.
	 */
	ArrayList<ImageView> mHintImages = new ArrayList<ImageView>();
	
	long mGoodsId;
	/**
	 * Index into mHintImages of the dot drawn lit; initGalleryHints lights index 0, which matches
	 * the reset to 0 in onLoadCreate.
	 */
	int mCurrentHighlight;
	
	/**
	 * Picture to select first, read from the "position" extra; it is applied only when the goods
	 * came in the intent.
	 */
	int mInitPos = 0;
	GoodsDetailModel mGoodsDetail;
	
	/**
	 * Receives the outcome of the request sent by startProgressTaskThread; the progress dialog is
	 * hidden first so it goes away on every outcome, and ActivityHelper.checkError decides from
	 * msg.what whether processing goes on.
	 */
	final Handler handler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			hideProgressDialog();
			if(!ActivityHelper.checkError(GoodsGalleryActivity.this,msg.what,null)){
				return;
			}
			switch (msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:{
				String json = (String)msg.obj;
				// A null model means the body could not be turned into goods data, so an alert is
				// shown instead of the UI update.
				mGoodsDetail = GoodsDetailModel.parseJSON(json);
				if(mGoodsDetail != null){
					initUiState();
				}else{
					ActivityHelper.popupAlert(GoodsGalleryActivity.this, R.string.alert_server_issue, null);
				}
			} break;
			}
		}
	};

	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.goods_gallery_activity);
		mCurrentHighlight = 0;
		mTitleTextView = (TextView)findViewById(R.id.textTitle);
		
		mNameTextView = (TextView)findViewById(R.id.nameTextView);
		mPriceTextView = (TextView)findViewById(R.id.priceTextView);
		
		mGalleryHintLayout = (LinearLayout)findViewById(R.id.gallery_hint_layout);
		
		View entireView = findViewById(R.id.entire_view);
		// The whole screen works as a close button, as do the back button and a tap on any
		// picture.
		entireView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
        Button btnReturn = (Button)findViewById(R.id.title_back_btn);
    	btnReturn.setVisibility(View.VISIBLE);
        btnReturn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				GoodsGalleryActivity.this.finish();
			}
		});
        
        // The screen width in pixels is given to the adapter along with the context.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager WM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        WM.getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
		
		mGallery = (Gallery)findViewById(R.id.gallery1);
        mAdapter = new GoodsGalleryAdapter(this, widthPixels);
        mGallery.setAdapter(mAdapter);
        
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				finish();
			}
		});
        
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Gallery positions are 0-based and the title is 1-based, so position 0 of 5 shows
				// "1/5".
				int cur = position + 1;
				int total = parent.getCount();
				updateTitleText(cur, total);
				highlightHint(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				CLog.v("CYDAREN", "gallery onNothing selected");
			}
		});
        
        Button btnGoDetail = (Button)findViewById(R.id.btn_go_detail);
        btnGoDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goDetailAction();
			}
		});
        
        // With the goods already in the intent, the inherited bLoadingInit flag is cleared and the
        // UI is filled at once; otherwise mGoodsId is the id that startProgressTaskThread sends.
        Intent intent = getIntent();
        mInitPos = intent.getIntExtra("position", 0);
        mGoodsId = intent.getLongExtra("goods_id", 0);
        mGoodsDetail = (GoodsDetailModel)intent.getSerializableExtra("goods");
        if(mGoodsDetail != null){
        	bLoadingInit = false;
        	initUiState();
        	// Set after initUiState, so the adapter already holds the pictures when the gallery
        	// moves to mInitPos.
        	mGallery.setSelection(mInitPos);
        }
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The adapter's cache is cleared each time the screen stops.
		mAdapter.clearCache();
		CLog.v(TAG, "onStop");
	}
	
	/**
	 * Opens the detail screen with the whole model and closes the gallery, so going back from the
	 * detail screen does not return here.
	 */
	void goDetailAction(){
		Intent intent = new Intent(this, GoodsDetailActivity.class);
		intent.putExtra("goods", mGoodsDetail);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Clears the hint layout and adds number dots of 10x10 pixels with a 2-pixel left gap, the
	 * first lit and the rest dark; the returned list is in display order, so a list index equals a
	 * picture index.
	 */
	private ArrayList<ImageView> initGalleryHints(int number){
		ArrayList<ImageView> imgs = new ArrayList<ImageView>();
		mGalleryHintLayout.removeAllViews();
		for(int i = 0 ; i < number; i++){
			ImageView hintView = new ImageView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10,10);
			layoutParams.setMargins(2, 0, 0, 0);
			hintView.setLayoutParams(layoutParams);
			if(i == 0){
				hintView.setImageResource(R.drawable.gallery_light_hint);
			}else{
				hintView.setImageResource(R.drawable.gallery_dark_hint);
			}
			mGalleryHintLayout.addView(hintView);
			imgs.add(hintView);
		}
		return imgs;
	}
	
	private void highlightHint(int pos){
		// The position is reduced modulo the dot count, e.g. position 6 with 5 dots lights dot 1;
		// only the previously lit dot and the new one are redrawn.
		int i = pos % mHintImages.size();
		if(mCurrentHighlight != i){
			mHintImages.get(mCurrentHighlight).setImageResource(R.drawable.gallery_dark_hint);
			mHintImages.get(i).setImageResource(R.drawable.gallery_light_hint);
			mCurrentHighlight = i;
		}
	}
	
	void updateTitleText(int cur/*index from 1*/, int total){
		String txt = String.format(mTitleFormat, cur, total);
		mTitleTextView.setText(txt);
	}
	
	@Override
	protected void startProgressTaskThread() {
		// Builds a UTF-8 form POST to the URL stored under GET_GOODS_DETAIL, carrying the goods id
		// and the channel setting; the thread reports the outcome to handler.
		String url = settings.getString("GET_GOODS_DETAIL", "");
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", Long.toString(mGoodsId)));
		String channel = settings.getString("UMENG_CHANNEL", "");
		params.add(new BasicNameValuePair("channel", channel));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}
		new HttpRequestThread(handler, request).start();
	}
	
	/**
	 * Needs mGoodsDetail set. It fills the adapter, marks it loaded, rebuilds the dots to the
	 * picture count and resets the title to "1/n".
	 */
	private void initUiState(){
        List<GoodsPicture> pics = mGoodsDetail.getPictures();
        mAdapter.setPictures(pics);
        mAdapter.bLoaded = true;
        mAdapter.notifyDataSetChanged();
        mHintImages = initGalleryHints(pics.size());
        updateTitleText(1, pics.size());
        mNameTextView.setText(mGoodsDetail.getName());
        // Float.toString turns the price into text, e.g. 12.5f gives "12.5", before it goes into
        // the fmt_yuan string.
        mPriceTextView.setText(getString(R.string.fmt_yuan, Float.toString(mGoodsDetail.getXjPrice())));
	}
}
