/*
 * Shows the cart's goods in a list, keeps running totals of the amount due, the market value and
 * the item count, and checks stock on the server before moving on to order confirmation. onStart
 * reloads the goods from mProvider, recomputes the three totals, then renderListView builds the
 * adapter rows and refreshMoneyBlock writes the totals; an empty cart redirects to
 * ShopcartNothActivity. The checkout button sends a user who is not logged in to SigninActivity,
 * and otherwise calls requestValidation, whose HttpRequestThread reports back through handler.
 * Deleting a row through onPositionClick subtracts that item from the totals and removes its
 * adapter row and its stored record.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mobclick.android.MobclickAgent;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.AsyncBitmapWrapper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.IPositionClick;
import com.cydaren.mall.util.ImageDownloader;
import com.cydaren.mall.util.PositionButtonWrapper;
import com.cydaren.mall.util.ShopcartAsyncBitmapViewBinder;
import com.cydaren.model.ShopcartGoods;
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

public class ShopcartActivity extends LoadingListActivity implements IPositionClick {
	
	private final static String TAG = "CYDAREN_ShopcartActivity";
	
	/**
	 * One downloader is shared by every row's AsyncBitmapWrapper, so all thumbnails load through
	 * the same instance.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Set in onStart; handler and onPositionClick both index into it by position, so it must be
	 * loaded before either runs.
	 */
	private ShopcartGoodsList mShopcartGoods;
	/**
	 * Put in front of the yuan format on the discount line so the saving reads as a negative
	 * amount.
	 */
	private static final String FUHAO = "-";
	
	TextView xjPrTextView;
	TextView totalMarketPrTextView;
	TextView youhuiPrTextView;
	TextView totalCountTextView;
	
	private String fmtNum;
	private String fmtYuan;
	private String fmtItemPr;
	private String fmtItemSize;
	private String fmtItemNum;
	
	/**
	 * Computed in onStart and reduced in place on each deletion; refreshMoneyBlock only displays
	 * them. Example: item A at 50 with count 2 and item B at 30 with count 1 give needPay 130 and
	 * totalGoodsNumber 3.
	 */
	private float needPay = 0.0f;
	private float totalMarketPr = 0.0f; 
 	private int totalGoodsNumber = 0;
	
	SimpleAdapter mAdapter;
	
	/**
	 * Loads the layout, caches the format strings and total views that refreshMoneyBlock and
	 * renderListView use, and wires the checkout button.
	 */
	@Override
	void onLoadCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.shopcart_activity);
        bLoadingInit = false;
        navSelected = ActivityHelper.NAV_SEL_SHOPCART;
        
        fmtNum = getString(R.string.shopcart_txt_fmt_num);
        fmtYuan = getString(R.string.shopcart_txt_fmt_yuan);
        fmtItemPr = getString(R.string.shopcart_txt_item_pr);
        fmtItemSize = getString(R.string.shopcart_txt_item_size);
        fmtItemNum = getString(R.string.shopcart_txt_item_num);
        
        xjPrTextView = (TextView) findViewById(R.id.xj_pr);
        totalMarketPrTextView = (TextView) findViewById(R.id.txt_market_pr);
        youhuiPrTextView = (TextView) findViewById(R.id.youhui_pr);
        totalCountTextView = (TextView) findViewById(R.id.txt_shuliang);
        
        TextView textTitleView = (TextView) findViewById(R.id.textTitle);
        textTitleView.setText(R.string.shopcart_title);
		
		View btnJiesuan = findViewById(R.id.btnJiesuan);
        btnJiesuan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sign-in carries BACKTO_ORDERCONFIRM, so SigninActivity's goBackTo opens
				// OrderConfirmActivity straight after login and the stock check in
				// requestValidation is not run on that path.
				if(!app.bLogined){
					
					Intent intent = new Intent(ShopcartActivity.this, SigninActivity.class);
					intent.putExtra("backto", SigninActivity.BACKTO_ORDERCONFIRM);
					startActivity(intent);
					
				}else{
					MobclickAgent.onEvent(ShopcartActivity.this, "shopcart_jiesuan_btn");
					requestValidation();
				}
				
			}
		});
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	@Override
	protected void onPause() {
	   super.onPause();
	   
	   // Dismissing here keeps a dialog shown by requestValidation from staying up once the
	   // activity is no longer in front.
	   hideProgressDialog();
	   
	   CLog.v(TAG,"shopcart onPause");
	}

	@Override
	protected void onStop() {
	 
	   super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		
        Log.v(TAG,"onStart");
		
        // onStart runs each time the screen becomes visible, so coming back from other screens
        // rebuilds the list and totals from the provider.
        mShopcartGoods = mProvider.getShopcartGoods();
		if(mShopcartGoods.size() != 0){
			// Reset before summing; without it each onStart would add onto the previous totals.
			needPay = 0.0f;
			totalMarketPr = 0.0f;
	 		totalGoodsNumber = 0;
			for(int i=0; i<mShopcartGoods.size(); i++){
				
				ShopcartGoods g = mShopcartGoods.get(i);
				needPay += g.getXjPrice()*g.getCount();
				totalMarketPr += g.getMarketPrice()*g.getCount();
				totalGoodsNumber += g.getCount();
		    }
			
			renderListView(mShopcartGoods);
			refreshMoneyBlock();
			
		}else{
			// An empty cart is replaced by the empty-cart screen, and finish keeps Back from
			// returning to an empty list.
			Intent intent = new Intent(this, ShopcartNothActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshShopcartNum();
        
        CLog.v(TAG,"onResume");
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		CLog.v(TAG,"onReStart");
	}
	
	/**
	 * Runs on the main thread with the result of requestValidation; the progress dialog is hidden
	 * first whatever the outcome, and checkError decides whether processing continues.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgressDialog();
			if(!ActivityHelper.checkError(ShopcartActivity.this, msg.what, null))
				return;
			
			switch(msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
			
				String json = (String)msg.obj;
				JSONObject model = ActivityHelper.parseJSON(ShopcartActivity.this, json, null);
				
				if(model==null){
					return;
				}
				
				if(model.getLongValue("errorCode")==0){
								
					JSONArray referSkus = model.getJSONArray("list");
					
					if(referSkus!=null){
						
						boolean canMake = true;
						StringBuffer alertStr = new StringBuffer();
						for(int i=0; i<referSkus.size(); i++){
							JSONObject o = referSkus.getJSONObject(i);
							
							// tagId is used as an index into mShopcartGoods to find the cart item
							// this stock entry refers to.
							int pos = o.getInteger("tagId");
							ShopcartGoods g = mShopcartGoods.get(pos);
							
							//和库存比较，找到库存不足的商品设置不能提交
							int needCount = g.getCount();
							int availableCount = o.getIntValue("availableNum");
							
							CLog.v(TAG,"need:"+needCount+" available:"+availableCount);
							
							// Example: count 3 against availableNum 2 sets canMake to false and
							// appends a line; every entry is checked, so all short items are
							// listed together.
							if(needCount > availableCount){
								canMake = false;
								alertStr.append(g.getName()+" 尺码:"+g.getSize()+" 库存不足\n");
							}
						}
						
						// Any shortage blocks checkout: the dialog names each short item and the
						// return keeps the user on the cart.
						if(!canMake){
							//有订单不能完成的商品
							
							AlertDialog.Builder builder = new AlertDialog.Builder(ShopcartActivity.this);
							builder.setMessage(alertStr+"抱歉，请选择其他商品。")
							       .setPositiveButton(getString(R.string.shopcart_del_yes), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							           }
							       });
							
							AlertDialog alert = builder.create();
							alert.show();
							return;
						}
						
						//可以提交购物车里的商品
						Intent intent = new Intent(ShopcartActivity.this, OrderConfirmActivity.class);
		        		startActivity(intent);
					}
				}
				
				break;
				
			default:
				break;
			}
		}
	};
	
	void startProgressTaskThread(){
		
	}
	
	/**
	 * Posts the cart as a single form field "goods" to the URL stored under SHOPCART_CALC; if
	 * toRequestString returns null nothing is sent and no dialog appears. The progress dialog is
	 * shown after the thread starts, and handler hides it.
	 */
	private void requestValidation(){
		String url = settings.getString("SHOPCART_CALC", "");
		HttpPost request = new HttpPost(url);
		
		String requestStr = ActivityHelper.toRequestString(mShopcartGoods);
		if(requestStr==null){
			return;
		}
		
		CLog.v(TAG,"requestStr:"+requestStr);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("goods", requestStr));
		
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN",e.getMessage());
		}
		
		HttpRequestThread requestThread = new HttpRequestThread(handler, request);
		requestThread.start();
		
		this.showProgressDialog();
	}
	
	/**
	 * The discount is market total minus amount due, e.g. 200 − 130 = 70, shown after the minus
	 * prefix.
	 */
	void refreshMoneyBlock(){
		xjPrTextView.setText(String.format(fmtYuan, needPay));
		totalMarketPrTextView.setText(String.format(fmtYuan,	totalMarketPr));
   	
   		youhuiPrTextView.setText(String.format(FUHAO + fmtYuan, Float.toString( (totalMarketPr-needPay))));
   		
   		totalCountTextView.setText(String.format(fmtNum, totalGoodsNumber));
	}
	
	/**
	 * One row per cart item in list order; the "dbid" and "comid" keys are not bound to views but
	 * are read back on delete and on item click.
	 */
	ArrayList<Map<String,Object>> mAdapterData = new ArrayList<Map<String,Object>>();

	
	/**
	 * Clearing first keeps repeated onStart calls from duplicating rows. Each delete button is
	 * wrapped with its index i, so a tap calls onPositionClick(i).
	 */
	void renderListView(ShopcartGoodsList goodsList){
		
		mAdapterData.clear();
		
		for(int i=0; i<goodsList.size(); i++){
			
			ShopcartGoods g = goodsList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
		    map.put("comid", g.getComid());
		    map.put("name", g.getName());  
		    map.put("price", String.format(fmtItemPr, g.getXjPrice())); 
		    map.put("size", String.format(fmtItemSize, g.getSize()));
			map.put("count", String.format(fmtItemNum, g.getCount()));
			map.put("pic", new AsyncBitmapWrapper(g.getPic(),imageDownloader));
			map.put("btn", new PositionButtonWrapper(i, this));
			map.put("dbid", g.getDbId());
		    mAdapterData.add(map);
		}
		
		mAdapter = new SimpleAdapter(this,
				mAdapterData,
				R.layout.shopcart_goods_item,
				new String[] { "name", "price", "size", "count", "pic" ,"btn"},
				new int[] { R.id.nameTextView, R.id.priceTextView, R.id.sizeTextView, R.id.numTextView, R.id.goodsImageView, R.id.btnDelete });
		
		// The wrapper objects under "pic" and "btn" are not values SimpleAdapter binds on its own,
		// so ShopcartAsyncBitmapViewBinder handles them.
		mAdapter.setViewBinder(new ShopcartAsyncBitmapViewBinder());
		
	    setListAdapter(mAdapter);
	}

	//select delete
	@Override
	public void onPositionClick(int position) {

		CLog.v(TAG,"onPositionClick:"+position);
		
		// The dialog cannot be cancelled, so the user must pick a button, and only the positive
		// one deletes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.shopcart_del_hint))
               .setCancelable(false)
               .setNegativeButton(getString(R.string.shopcart_del_no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               })
               .setPositiveButton(getString(R.string.shopcart_del_yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       
                	   // mAdapterData shrinks on each delete while mShopcartGoods does not, so the
                	   // row is located by matching dbid rather than by position.
                	   int findpos = -1;
                	   
                	   ShopcartGoods g = mShopcartGoods.get(position);
                	   
                	   //REMOVE ADAPTER's
                	   long dbid = g.getDbId();
                	   for(int i=0; i<mAdapterData.size(); i++){
                		   long i_dbid = (Long)mAdapterData.get(i).get("dbid");
                		   if(dbid==i_dbid){
                			   findpos = i;
                			   break;
                		   }
                	   }
                	   
                	   if(findpos!=-1){
                		   
                		   // Removes this item's share of the totals, e.g. count 2 at 50 lowers
                		   // needPay by 100 and totalGoodsNumber by 2.
                		   needPay = needPay - g.getXjPrice()*g.getCount();
                		   totalMarketPr = totalMarketPr - g.getMarketPrice()*g.getCount();
                		   totalGoodsNumber = totalGoodsNumber- g.getCount();
                  	   	   refreshMoneyBlock();
                		   	
                  	   	   // g stays in mShopcartGoods, flagged with markDelete; only its adapter
                  	   	   // row and stored record are removed.
                  	   	   g.markDelete = true;
                		   mAdapterData.remove(findpos);
                           mAdapter.notifyDataSetChanged();
                           
                          	mProvider.deleteShopcartGoods(dbid);
							refreshShopcartNum();
							
							// When the last item goes, totalGoodsNumber reaches 0 and the
							// empty-cart screen replaces this one.
							if(totalGoodsNumber==0){
								Intent intent = new Intent(ShopcartActivity.this, ShopcartNothActivity.class);
								startActivity(intent);
								finish();
							}
                	   }
                   }
               });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * The tapped position indexes mAdapterData, and that row's comid opens the goods detail under
	 * "goods_id".
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		CLog.v(TAG,"onListItemClick:"+position);
		long goodId = (Long)mAdapterData.get(position).get("comid");
		Intent intent = new Intent(this, GoodsDetailActivity.class);
		intent.putExtra("goods_id", goodId);
		startActivity(intent);	
	}
}
