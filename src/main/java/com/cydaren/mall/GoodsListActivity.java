/*
 * Lists goods matching a search condition from the intent, ten per page, and loads the next page
 * from the server when the list is scrolled to its end. Three sort buttons and a filter screen
 * each start a new search: the adapter is emptied, resetState bumps mSearchId and restarts paging,
 * and doRequest asks for page 1. Replies arrive on handler, which drops stale successes, steps the
 * page counter back on errors, appends parsed items, and on an empty first page shows the
 * not-found layout. Together, mCurPage, mHasMore, mRequesting and mNotFind decide whether
 * scrolling may send another request.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mobclick.android.MobclickAgent;
import com.cydaren.adapter.GoodsListAdapter;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.SearchCondition;
import com.cydaren.model.SearchGoodsItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;

//goods list activity
public class GoodsListActivity extends LoadingListActivity {
	private static final String TAG = "CYDAREN";

	private static final int FILTER_REQUEST = 1;
	/**
	 * Written into the condition's pageSize, so each page asks for up to ten goods.
	 */
	private static final int LOADING_PAGE_SIZE = 10;

	/**
	 * Values of mOrderState for the active sort button; adjustOrderByBackground styles the buttons
	 * from it.
	 */
	private static final int ORDER_STATE_HOT = 0;
	private static final int ORDER_STATE_NEW = 1;
	private static final int ORDER_STATE_PR = 2;
	
	private GoodsListAdapter mAdapter;
	private View notFindLayout;
	private TextView orderByHot,orderByNew, orderByPr;
	
	/**
	 * Set when the first page of a search comes back empty; it blocks scroll paging while the
	 * not-found layout is shown.
	 */
	private boolean mNotFind = false;
	
	private int mOrderState = ORDER_STATE_HOT;
	/**
	 * Next page number to request; goNextPage copies it into the condition and then increments it.
	 */
	private int mCurPage = 1;
	/**
	 * Cleared once a later page comes back empty, which stops scroll paging until the next reset.
	 */
	private boolean mHasMore = true;
	/**
	 * True from sending a request until its reply is handled, so the scroll listener sends only
	 * one page at a time.
	 */
	private boolean mRequesting = false;
	/**
	 * Counts the resets; each request carries it as its tag, so a reply to a request sent before
	 * the last sort or filter change is dropped.
	 */
	private int mSearchId = 0;
	private boolean filterHideCategory, filterHideBrand;
	private String title;

	private SearchCondition mCondition;
	
	@Override
	void startProgressTaskThread() {
		doRequest();
	}
	
	@Override
	void onLoadCreate(Bundle savedInstanceState){
		setContentView(R.layout.goods_list_activity);
		
		mAdapter = new GoodsListAdapter(this);
		setListAdapter(mAdapter);
		
		TextView filterBtn = (TextView)findViewById(R.id.title_right_btn);
		filterBtn.setText(R.string.goods_detail_filter_btn);
		filterBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(GoodsListActivity.this,"filter_btn_click");
				Intent intent = new Intent(GoodsListActivity.this,GoodsListFilterActivity.class);
				intent.putExtra("search_cond", mCondition);
				intent.putExtra("title", title);
				intent.putExtra("hide_category", filterHideCategory);
				intent.putExtra("hide_brand", filterHideBrand);
				CLog.v("CYDAREN","hide_category:"+filterHideCategory);
				startActivityForResult(intent, FILTER_REQUEST);
			}
		});
		filterBtn.setVisibility(View.VISIBLE);
		
		notFindLayout = findViewById(R.id.not_find_layout);
		
		Intent intent = getIntent();
		// By default the category filter is hidden and the brand filter shown unless the caller
		// says otherwise; both flags are only passed on to the filter screen.
		filterHideCategory = intent.getBooleanExtra("hide_category", true);
		filterHideBrand = intent.getBooleanExtra("hide_brand", false);
		
		// The condition extra is required here, since its pageSize is written at once.
		mCondition = (SearchCondition)intent.getSerializableExtra("search_cond");
		mCondition.pageSize = LOADING_PAGE_SIZE;
		
		title = intent.getStringExtra("search_title");
		TextView titleText = (TextView)findViewById(R.id.textTitle);
		titleText.setText(title);
		
		ListView listView = getListView();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {			
				
				if(!mNotFind){
					// True when the last visible row is the last row, e.g. 5 rows visible from row
					// 10 of 15 gives 15 <= 15.
					if(totalItemCount <= (firstVisibleItem + visibleItemCount)){
						if(mHasMore && !mRequesting){
				        	CLog.v(TAG,"need more");
				        	goNextPage();
				        	requestMore();
						}
					}
				}
				
			}
		});
		
		orderByHot = (TextView)findViewById(R.id.btn_order_by_hot);
		orderByHot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each sort button follows the same order: restyle, set orderBy, empty the
				// adapter, reset paging and the search id, then request. resetState must come
				// before doRequest so the request goes out as page 1 under the new id. Pressing
				// the active button does nothing.
				if(mOrderState != ORDER_STATE_HOT){

					mOrderState = ORDER_STATE_HOT;
					adjustOrderByBackground();
					
					// Hot order is sent as an empty orderBy.
					mCondition.orderBy = "";
					mAdapter.ressetData();
					mAdapter.notifyDataSetChanged();
					resetState();
					doRequest();
				}
			}
		});
		
		orderByNew = (TextView)findViewById(R.id.btn_order_by_new);
		orderByNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mOrderState != ORDER_STATE_NEW){

					mOrderState = ORDER_STATE_NEW;
					adjustOrderByBackground();
					mCondition.orderBy = SearchCondition.ORDER_BY_ADDTIME;
					mAdapter.ressetData();
					mAdapter.notifyDataSetChanged();
					resetState();
					doRequest();
				}
			}
		});
		
		orderByPr = (TextView)findViewById(R.id.btn_order_by_pr);
		orderByPr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mOrderState != ORDER_STATE_PR){
					mOrderState = ORDER_STATE_PR;
					adjustOrderByBackground();
					
					mCondition.orderBy = SearchCondition.ORDER_BY_PRICE_UP;
					mAdapter.ressetData();
					mAdapter.notifyDataSetChanged();
					resetState();
					doRequest();
				}
			}
		});
		
		View btn_view_other = findViewById(R.id.btn_view_other);
		btn_view_other.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case FILTER_REQUEST:
			if(resultCode == RESULT_OK){
				// The filter screen returns a whole new condition, which replaces the current one
				// before the search restarts from page 1.
				mCondition = (SearchCondition)data.getSerializableExtra("search_cond");
				mAdapter.ressetData();
				mAdapter.notifyDataSetChanged();
				resetState();
				doRequest();
			}
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, GoodsDetailActivity.class);
		// The adapter's row id is sent as the goods id.
		intent.putExtra("goods_id", id);
		startActivity(intent);
	}
	
	/**
	 * The active button gets the pressed drawable and white text, and the other two get the
	 * released drawable and black text.
	 */
	private void adjustOrderByBackground(){
		if(mOrderState == ORDER_STATE_HOT){

			 orderByHot.setBackgroundResource(R.drawable.btn_orderby_pressed);
			 orderByHot.setTextColor(0xFFFFFFFF);

			 orderByNew.setBackgroundResource(R.drawable.btn_orderby_released);
			 orderByNew.setTextColor(0xFF000000);
			 
			 orderByPr.setBackgroundResource(R.drawable.btn_orderby_released);
			 orderByPr.setTextColor(0xFF000000);

		}else if(mOrderState == ORDER_STATE_NEW){
			
			orderByHot.setBackgroundResource(R.drawable.btn_orderby_released);
			orderByHot.setTextColor(0xFF000000);
			
			 orderByNew.setBackgroundResource(R.drawable.btn_orderby_pressed);
			 orderByNew.setTextColor(0xFFFFFFFF);

			 orderByPr.setBackgroundResource(R.drawable.btn_orderby_released);
			 orderByPr.setTextColor(0xFF000000);
			 
		}else if(mOrderState == ORDER_STATE_PR){
			orderByHot.setBackgroundResource(R.drawable.btn_orderby_released);
			orderByHot.setTextColor(0xFF000000);
			
			orderByNew.setBackgroundResource(R.drawable.btn_orderby_released);
			orderByNew.setTextColor(0xFF000000);
			
			orderByPr.setBackgroundResource(R.drawable.btn_orderby_pressed);
			orderByPr.setTextColor(0xFFFFFFFF);
		}
	}
	
	/**
	 * Trace after a reset: the first call sends pageNum 1 and leaves mCurPage at 2, and the next
	 * scroll sends 2 and leaves 3.
	 */
	private void goNextPage(){
		mCondition.pageNum = mCurPage;
		++mCurPage;
		CLog.v(TAG, "pageNum:" + mCondition.pageNum);
	}
	
	@Override
	public void onLowMemory() {
		// Frees the adapter's cache before the platform handling of low memory.
		mAdapter.clearCache();
		super.onLowMemory();
	}
	
	/**
	 * Sends the condition plus the channel setting as a UTF-8 form to the SEARCH_GOODS URL,
	 * tagging the thread with the current mSearchId; mRequesting is set right after the thread
	 * starts.
	 */
	private void requestMore(){
		String url = settings.getString("SEARCH_GOODS", "");
		String channel = settings.getString("UMENG_CHANNEL", "");
		HttpPost request = new HttpPost(url);
		try {
			request.setEntity(new UrlEncodedFormEntity(mCondition.genPair(channel), HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		}
		new HttpRequestThread(handler, request, mSearchId).start();
		mRequesting = true;
	}
	
	private void doRequest(){
    	goNextPage();
    	requestMore();
	}
	
	private void resetState(){
		++mSearchId;
		// Paging restarts at page 1, and clearing mRequesting and mNotFind lets the next request
		// and scroll paging go through.
		mCurPage = 1;
		mHasMore = true;
		mRequesting = false;
		mNotFind = false;
		notFindLayout.setVisibility(View.GONE);
	}
	
	final Handler handler = new Handler(){
        public void handleMessage(Message msg) {

        	hideProgressDialog();
        	
        	// Only successful replies are checked against the search id; a 200 from an older
        	// search is dropped before the page counter or mRequesting is touched.
        	if(msg.what == HttpRequestThread.WHAT_HTTP_RESPONSE_200 && msg.arg1 != mSearchId){
        		return;
        	}
        	
        	// A failed page is asked for again by the next scroll.
        	if(!ActivityHelper.checkError(GoodsListActivity.this,msg.what,null)){
        		// Undoes goNextPage: if page 3 failed, mCurPage goes from 4 back to 3.
        		--mCurPage;
        		mRequesting = false;
        		return;
        	}
        	
        	switch (msg.what) {
        	case HttpRequestThread.WHAT_HTTP_RESPONSE_200:{
        		String jsonStr = (String)msg.obj;
        		JSONObject o = ActivityHelper.parseJSON(GoodsListActivity.this, jsonStr, null);
        		if(o != null){
        			// A nonzero errorCode appends nothing but still clears mRequesting below and
        			// leaves mHasMore true.
        			long errCode = o.getLong("errorCode");
        			if(errCode == 0){
							ArrayList<SearchGoodsItem> goods = new ArrayList<SearchGoodsItem>();
							JSONArray comlist = o.getJSONArray("comlist");
							SearchGoodsItem item;
							int goodsNum = comlist.size();
							if(goodsNum > 0){
								JSONObject com1;
								for(int i = 0; i < goodsNum; ++i){
									com1 = comlist.getJSONObject(i);
									item = new SearchGoodsItem();
									// Each comlist entry is copied field by field, and the image
									// URL comes from the "picpath" key.
									item.goodsId = com1.getIntValue("goodsId");
									item.name = com1.getString("name");
									item.xjPrice = com1.getString("xjPrice");
									item.marketPrice = com1.getString("marketPrice");
									item.discount = com1.getString("discount");
									item.picUrl = com1.getString("picpath");
									goods.add(item);
								}
								mAdapter.appendItem(goods);
							}else{
								// pageNum is the page this search last asked for, so 1 means the
								// search found nothing at all; the list is then emptied and the
								// not-found layout raised above it.
								if(mCondition.pageNum == 1){
									notFindLayout.setVisibility(View.VISIBLE);
									notFindLayout.bringToFront();
									mAdapter.ressetData();
									mHasMore = false;
									mAdapter.hasMore = false;
									mAdapter.notifyDataSetInvalidated();
									mNotFind = true;
									CLog.v(TAG, "not find");
								}else{
		        					// An empty later page ends paging for this search and tells
		        					// the adapter there is no more.
		        					mHasMore = false;
		        					mAdapter.setHasMore(false);
								}
							}
        				}
        			}else{
        				// unparsable response: leave the request state as it is
        				return;
        			}
        			break;
        		}
        	default:
        		break;
        	}
        	// Reached both for handled successes and for codes that checkError accepts but the
        	// switch ignores, so another page may then be asked for.
        	mRequesting = false;
        }
	};
}
