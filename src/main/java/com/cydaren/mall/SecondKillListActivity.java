/*
 * Loads timed sale sessions from a URL kept in settings and shows each session's goods as a row
 * with prices, session times and a countdown. A second tab swaps those rows for a rules text.
 * onLoadCreate wires the two tabs and the close button, then doRequest starts an HttpRequestThread
 * whose reply reaches handler. The handler stores the device-to-server clock offset, flattens the
 * goods of unexpired sessions into goodItemList and calls initLinearLayout. initLinearLayout
 * cancels the old timers, rebuilds the rows and starts one new timer per row; the rows are cached
 * in viewSArrayList so the goods tab can show them again without a new request.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.mall.util.MyCountDownTimer;
import com.cydaren.model.SecondKillGoodsItem;
import com.cydaren.model.SecondKillItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;

public class SecondKillListActivity extends LoadingActivity {
	
	private static final String TAG = "CYDAREN_SecondKillListActivity";
	
	/**
	 * Request code checked in onActivityResult; a RESULT_OK result for it hides the not-found view
	 * and fetches the list again.
	 */
	private static final int FILTER_REQUEST = 1;
	private View notFindLayout;
	  /**
	   * Goods of all unexpired sessions, flattened in server order. A non-empty response replaces
	   * the whole list, and a row's click handler looks up its item by the row's view tag as an
	   * index into this list.
	   */
	  ArrayList<SecondKillGoodsItem> goodItemList = new ArrayList<SecondKillGoodsItem>();
	  
       private LinearLayout linearLayout1 ;
       
       private TextView textKillSelect;
       private TextView textRuleSelect;
       
      private LayoutInflater mInflater;
      
       SecondKillGoodsItem secondKillGoodsItem;
      private String title;
      private String mMarketPriceFmt;
      private String mSKPriceFmt;
      private String mInitCountFmt;
	  private final ImageDownloader imageDownloader = new ImageDownloader();
	  
	  /**
	   * Rows built by initLinearLayout. They are kept after the rules tab clears the container so
	   * the goods tab can add the same views back.
	   */
	  private ArrayList<View> viewSArrayList;
	  /** The rows' countdowns, cancelled when the rows are rebuilt or the screen is destroyed. */
	  private final ArrayList<MyCountDownTimer> timers = new ArrayList<MyCountDownTimer>();
	  /**
	   * Device clock minus server clock, in milliseconds. For example, a device time of
	   * 1,000,000,005,000 ms and a server timestamp of 1,000,000,000 s give 5,000, so
	   * System.currentTimeMillis() minus this value estimates the server's current time.
	   */
	  private long timstapDiffer;
	  
	  @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILTER_REQUEST && resultCode == RESULT_OK) { 
			resetState();
			doRequest();
		}
	}
	  /**
	   * Posts to the URL stored under GET_NEAR_MIAOSHA in settings, or to "" if none is stored.
	   * The thread returns its result as a Message to handler.
	   */
	  private void requestMore()
	  {
		  final String url = settings.getString("GET_NEAR_MIAOSHA", "");
	      final HttpPost request = new HttpPost(url);
		  new HttpRequestThread(handler, request).start();
	  }

	/**
	 * Does nothing here; loading is started by doRequest from onLoadCreate instead.
	 */
	@Override
	protected void startProgressTaskThread() {
		
	}
	  
	  private void doRequest() {
			requestMore();
		}
	
	 /**
	  * Only hides the not-found view. goodItemList and the cached rows stay until the next
	  * response replaces them.
	  */
	 private void resetState() {
			notFindLayout.setVisibility(View.GONE);
			
		}
		
		@Override
		protected void onLoadCreate(Bundle savedInstanceState) {
			setContentView(R.layout.secondkill_list_activity);
			
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
			((TextView)findViewById(R.id.textTitle)).setText(R.string.secondkilllist_title);
			// Format strings are read once and applied per row with String.format: the market
			// price and sale price as floats, the initial sale count as a long.
			mMarketPriceFmt = getResources().getString(R.string.goods_list_market_pr);
			mSKPriceFmt = getResources().getString(R.string.secondkill_list_pr);
			mInitCountFmt = getResources().getString(R.string.secondkilllist_init_count_util);
			
			 linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		     notFindLayout = findViewById(R.id.not_find_layout);
		     
		     textKillSelect =(TextView) findViewById(R.id.textKillSelect);
		     textKillSelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					textRuleSelect.setBackgroundResource(R.drawable.longsegment_normal_2_bg);
					textKillSelect.setBackgroundResource(R.drawable.longsegment_selected_1_bg);
					
					textKillSelect.setTextColor(Color.WHITE);
				    textRuleSelect.setTextColor(Color.BLACK);
				    
				    // Goods tab: clears the container and re-adds the cached rows; if no rows were
				    // ever built, the container stays empty.
				    linearLayout1.removeAllViews();
				    if(viewSArrayList !=null &&viewSArrayList.size()>0){
				    	for(int i=0;i<viewSArrayList.size();i++)
				    		linearLayout1.addView(viewSArrayList.get(i));
				    	return;
				    }
					}
			});
		     textRuleSelect =(TextView) findViewById(R.id.textRuleSelect);
		     textRuleSelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					textRuleSelect.setBackgroundResource(R.drawable.longsegment_selected_2_bg);
					textKillSelect.setBackgroundResource(R.drawable.longsegment_normal_1_bg);
					
					textRuleSelect.setTextColor(Color.WHITE);
				    textKillSelect.setTextColor(Color.BLACK);
				    // Rules tab: a new TextView replaces the rows on each click. The row views
				    // stay in viewSArrayList, and their timers are not cancelled.
				    TextView ruleText = new TextView(SecondKillListActivity.this);
				    ruleText.setText(getResources().getString(R.string.second_kill_rule_text));
				    
				    linearLayout1.removeAllViews();
					linearLayout1.addView(ruleText);
					}
			});
		     
			notFindLayout = findViewById(R.id.not_find_layout);
			
			// This button only closes the screen.
			View filterButtonView = findViewById(R.id.btn_view_other);
			filterButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			doRequest();
		}
		
		
		 /**
		  * Receives the HttpRequestThread result. ActivityHelper.checkError decides whether to go
		  * on, and only a WHAT_HTTP_RESPONSE_200 message is parsed; any other code is ignored.
		  */
		 final Handler handler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {
		        	hideProgressDialog();
		        	
		            if (!ActivityHelper.checkError(SecondKillListActivity.this, msg.what, null)) {
		    			return;
		    		}
		        	
		        	switch (msg.what) {
		    		case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
		    		{
		    			final String jsonStr = (String) msg.obj;
		    			final JSONObject response = ActivityHelper.parseJSON(SecondKillListActivity.this, jsonStr, null);
		    			if (response != null) {
		    				// An errorCode of 0 is the only case handled; any other code leaves
		    				// the screen unchanged.
		    				if (response.getLong("errorCode").longValue() == 0L) {
		    					long timestamp = response.getLongValue("timestamp");
		    					// The server timestamp is in seconds, so it is multiplied by 1000
		    					// before comparing with device milliseconds.
		    					timstapDiffer = System.currentTimeMillis()-timestamp * 1000;
		    					JSONArray list = response.getJSONArray("list");
		    					int secondKillsNum = list.size();
		    					// The not-found view is shown only when the list itself is empty.
		    					// If every session has already ended, goodItemList ends up empty
		    					// and initLinearLayout just clears the container.
		    					if(secondKillsNum > 0){
		    						goodItemList = new ArrayList<SecondKillGoodsItem>();
		    						for(int i=0;i<secondKillsNum;++i)
		    						{
		    							JSONObject secondKill = list.getJSONObject(i);
		    							// Compared in seconds, so a session whose endTime equals
		    							// the server timestamp is dropped. The kept times are then
		    							// stored in milliseconds.
		    							if(secondKill.getLongValue("endTime") > timestamp){	
		    								SecondKillItem item = new SecondKillItem();
		    								item.endTime = secondKill.getLongValue("endTime")*1000;
		    								item.timestamp = timestamp * 1000;
		    								item.id = secondKill.getIntValue("id");
		    								item.beginTime = secondKill.getLongValue("beginTime")*1000;
		    								JSONArray goodsList = secondKill.getJSONArray("goodsList");
		    								int goodsNum = goodsList.size();
		    								if(goodsNum > 0){
		    									for(int j = 0; j<goodsNum;++j){
		    										JSONObject goods = goodsList.getJSONObject(j);
		    										SecondKillGoodsItem goodsItem = new SecondKillGoodsItem();
		    										goodsItem.setId(goods.getLongValue("id"));
		    										goodsItem.setComId(goods.getLongValue("comId"));
		    										goodsItem.setComName(goods.getString("comName"));
		    										goodsItem.setPicUrl(goods.getString("pic"));
		    										goodsItem.setsKPrice(goods.getFloatValue("price"));
		    										goodsItem.setMarketPrice(goods.getFloatValue("marketPrice"));
		    										goodsItem.setSaledCount(goods.getLongValue("saledCount"));
		    										goodsItem.setInitSaleCount(goods.getLongValue("initSaleCount"));
		    										
		    										// Each goods item copies its session's id and times,
		    										// so the row and the detail screen can work from the
		    										// goods item alone.
		    										goodsItem.setChangciId(item.id);
		    										goodsItem.setBeginTime(item.beginTime);
		    										goodsItem.setEndTime(item.endTime);
		    										goodsItem.setTimestamp(item.timestamp);
		    										
		    										goodItemList.add(goodsItem);
		    									}
		    								}
		    							}
		    						}
		    						initLinearLayout();
		    					}
		    					else {
									notFindLayout.setVisibility(View.VISIBLE);
								}
		    				}
		    			}
		    		}
		    		break;
		    		default:
		    		break;
		    		}
		        }
		    };
		    
			/**
			 * Rebuilds every row from goodItemList. Calling cancelTimers first stops the previous
			 * rows' countdowns before new ones are created for the new rows.
			 */
			void initLinearLayout(){
				linearLayout1.removeAllViews();
				cancelTimers();
				
				
				// With no goods, the container is left cleared and no timers are started.
				if(goodItemList == null ||goodItemList.size()<=0)
					return;
				
				
				CLog.v(TAG, "size:"+goodItemList.size());
				
				viewSArrayList = new ArrayList<View>();
				for(int i=0;i<goodItemList.size();i++){
					
					
					View itemsView = mInflater.inflate(R.layout.secondkill_list_items, null);
        			
            		final SecondKillGoodsItem item = goodItemList.get(i);
            		item.setTimstapDiffer(timstapDiffer);
            		
            		final ImageView item_pic = (ImageView) itemsView.findViewById(R.id.pic);
            		final TextView item_name = (TextView) itemsView.findViewById(R.id.name);
            		final TextView item_marketPrice = (TextView) itemsView.findViewById(R.id.market_price);
            		final TextView item_secondKillPrice = (TextView) itemsView.findViewById(R.id.cydaren_price);
            		
            		final TextView item_initcount = (TextView) itemsView.findViewById(R.id.initcountId);
            		
            		final TextView item_textTime =(TextView) itemsView.findViewById(R.id.textTime);
            		final TextView item_killState =(TextView) itemsView.findViewById(R.id.textKillState);
            		final ImageView item_imgTime =(ImageView)itemsView.findViewById(R.id.imgTime);
            		
            		item_name.setText(item.getComName());
            		item_marketPrice.setText(String.format(mMarketPriceFmt, item.getMarketPrice()));
            		item_secondKillPrice.setText(String.format(mSKPriceFmt, item.getsKPrice()));
            		item_initcount.setText(String.format(mInitCountFmt, item.getInitSaleCount()));
            		
            		String url = item.getPicUrl();
            		
            		// A formatter is built for each row with the time zone named in the resources,
            		// so session times are shown in that zone whatever the device's zone is.
            		SimpleDateFormat sf = new SimpleDateFormat(getString(R.string.date_formate_str));
            		TimeZone timeZone = TimeZone.getTimeZone(getString(R.string.TimeZONE_ID_China));
            		sf.setTimeZone(timeZone);
            		
            		String bg = sf.format(new Date(item.getBeginTime()));
            		String endTime = sf.format(new Date(item.getEndTime()));
            		
            		imageDownloader.download(url, item_pic);
            		
            		item_textTime.setText(getString(R.string.second_kill_curent_changci, bg,endTime));
            		// Estimated server time now, in milliseconds, used to pick the row's state.
            		long currentTimeStamp = System.currentTimeMillis()-timstapDiffer;
            		CLog.v("CYDAREN", "xxx:"+currentTimeStamp+" "+item.getEndTime());
            		
            		// Example: begin 10:00, end 12:00, server now 11:00. The session has started,
            		// so the timer gets 3,600,000 ms (end minus now) and true. Before 10:00 the
            		// timer would instead get begin minus now and false.
            		if(currentTimeStamp>=item.getBeginTime())
            		{
            			timers.add((MyCountDownTimer) new MyCountDownTimer(this, 
    					        item.getEndTime()-currentTimeStamp, 1000L,itemsView,true,item).start());
            			item_killState.setText(R.string.secondkilllist_beginSecondKill);
            			item_killState.setBackgroundResource(R.drawable.btn_red); 
            			item_imgTime.setImageResource(R.drawable.timeshop_icon_1);
            		}
            		else
            		{
            			CLog.v("CYDAREN", "ji jiang kai shi");
            			
            			timers.add((MyCountDownTimer) new MyCountDownTimer(this, 
    					        item.getBeginTime()-currentTimeStamp, 1000L,itemsView,false,item).start());
            			item_killState.setText(R.string.secondkilllist_willBegin);
            			item_killState.setBackgroundResource(R.drawable.btn_gray); 
            			item_imgTime.setImageResource(R.drawable.timeshop_icon_2);
            		}
            		
            		// Runs after the started/not-started branch, so a sold-out item shows the
            		// sold-out label and icon even though its countdown was still started.
            		if(item.getInitSaleCount()<=item.getSaledCount())
            		{
            			item_killState.setText(R.string.second_kill_allSaled);
            			item_killState.setBackgroundResource(R.drawable.btn_gray); 
            			item_imgTime.setImageResource(R.drawable.timeshop_icon_2);
            		}
            		
            		// The index comes from the view's tag rather than from the loop variable. It
            		// stays valid only while goodItemList is the same list the rows were built
            		// from.
            		itemsView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int iGoods = (Integer) v.getTag();
							SecondKillGoodsItem goods = goodItemList.get(iGoods);
							
							final Intent intent = new Intent(SecondKillListActivity.this, SecondKillDetailActivity.class);
							intent.putExtra("goods_id",goods.getComId());
							intent.putExtra("changci_id", goods.getChangciId());
							
							intent.putExtra("comName", goods.getComName());
							intent.putExtra("beginTime", goods.getBeginTime());
							intent.putExtra("endTime", goods.getEndTime());
							intent.putExtra("timstapDiffer", timstapDiffer);
							intent.putExtra("marketPrice", goods.getMarketPrice());
							intent.putExtra("sKPrice", goods.getsKPrice());
							intent.putExtra("saledCount", goods.getSaledCount());
							intent.putExtra("initSaleCount", goods.getInitSaleCount());
							intent.putExtra("picUrl", goods.getPicUrl());
							
							startActivity(intent);
						}
					});
            		
            		// The tag must be the index i, because the click handler casts it to Integer
            		// and uses it to index goodItemList.
            		itemsView.setTag(i);
					linearLayout1.addView(itemsView);
					viewSArrayList.add(itemsView);
				}
			}

	/**
	 * Calls cancelAll on each timer, then empties the list so rebuilt rows start with no stale
	 * timers.
	 */
	private void cancelTimers() {
		for (MyCountDownTimer timer : timers)
			timer.cancelAll();
		timers.clear();
	}

	/**
	 * Stops every countdown before the activity is torn down, so no row timer keeps running after
	 * the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		cancelTimers();
		super.onDestroy();
	}
}
