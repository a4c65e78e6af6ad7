/*
 * Shows the user's saved delivery addresses in a list fetched from the server, and lets the user
 * pick, add, edit or, in manager mode, delete them. Both onStart and a successful add call
 * requestAddr. It posts the user id and encrypt token on a background HttpRequestThread, the
 * handler parses the reply into mAddrs, and renderList rebuilds the adapter rows from that list. A
 * delete posts through requestDelAddr, and its response triggers requestAddr again so the list
 * reloads. The isAddrManager intent extra decides whether rows get a delete button and whether
 * tapping a row selects it.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.IPositionClick;
import com.cydaren.mall.util.PositionButtonWrapper;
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

public class AddrSelectActivity extends LoadingListActivity {
	/**
	 * Tags passed to HttpRequestThread and read back from msg.arg1, so the single handler can tell
	 * a list response from a delete response.
	 */
	public static final int GET_ADDR_TAG = 3;
	public static final int DEL_ADDR_TAG = 4;
	/**
	 * True shows delete buttons and turns off selection by tapping a row; set from the
	 * "isAddrManager" extra.
	 */
	private boolean isAddrManager = false;
	/**
	 * Addresses from the last successful list response, in server order; adapter row positions and
	 * button positions index into this list.
	 */
	private ArrayList<ShouhuoAddr> mAddrs = new ArrayList<ShouhuoAddr>();
	/**
	 * Set in renderList to the address whose id matches the "addrId" extra; it stays null if no
	 * address matches or the list has not loaded yet.
	 */
	private ShouhuoAddr currentAddr = null;
	/**
	 * ON_RESULT_CANCEL and ON_RESULT_SELECT are result codes returned to the caller; EDIT_ADDR is
	 * the request code used when opening the edit screen.
	 */
	public static final int ON_RESULT_CANCEL = 0;
	public static final int ON_RESULT_SELECT = 1;
	public static final int EDIT_ADDR = 2;
	@Override
	void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.addr_select_activity);
		TextView t = (TextView)findViewById(R.id.textTitle);
		t.setText(R.string.addr_sel_title);
		View retBtn = findViewById(R.id.title_back_btn);
		retBtn.setVisibility(View.VISIBLE);
		retBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In select mode, back returns currentAddr even though no row was tapped, so the
				// caller gets back the address it passed in by id, or null.
				if( !isAddrManager){
				Intent intent = new Intent();
				intent.putExtra("addr", currentAddr);
				
				AddrSelectActivity.this.setResult(ON_RESULT_SELECT, intent);
				
				
				AddrSelectActivity.this.finish();
				}else{
					
					AddrSelectActivity.this.setResult(ON_RESULT_CANCEL);
				
					AddrSelectActivity.this.finish();
					
				}
			}
			
		})
		;
		View addBtn = findViewById(R.id.btn_add_addr);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddrSelectActivity.this, AddrAddActivity.class);
				startActivityForResult(intent, 0);
			}
			
		});
		Intent inData = this.getIntent();
		
		this.isAddrManager = inData.getBooleanExtra("isAddrManager", false);

	}

	@Override
	protected void onStart() {
		
		super.onStart();

		// Reloads on every start, so the list also refreshes after returning from the add or edit
		// screen.
		requestAddr();
		
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only ON_RESULT_ADD_SUCC triggers an explicit reload here; other result codes fall
		// through, and onStart reloads anyway.
		switch(resultCode){
		case AddrAddActivity.ON_RESULT_ADD_SUCC:
			requestAddr();
			showProgressDialog();
			break;
		}
		
	}

	private void requestAddr(){
		// The endpoint comes from settings under GET_ADDR_LIST, with an empty string as the
		// default.
		String api = settings.getString("GET_ADDR_LIST", "");
		HttpPost request = new HttpPost(api);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userId", app.userId));
		nameValuePairs.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
		try {
			// If UTF-8 were rejected, the request would still be sent without a body; the failure
			// is only logged.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}

		CLog.v("wgl", api);
		CLog.v("wgl", app.userId);
		// The thread reports back through handler with GET_ADDR_TAG, which the handler reads from
		// arg1.
		HttpRequestThread requestThread = new HttpRequestThread(handler,
				request, GET_ADDR_TAG);
		requestThread.start();
	}
	
	
	
	@Override
	void startProgressTaskThread() {
		
	}
	
	/**
	 * Row maps for the SimpleAdapter; renderList clears and refills them on each call.
	 */
	ArrayList<Map<String, Object>> adapterData = new ArrayList<Map<String, Object>>();
	
	private void renderList(ArrayList<ShouhuoAddr> addrs ){
		adapterData.clear();
		
		for (int i = 0; i < addrs.size(); ++i) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			ShouhuoAddr addr = addrs.get(i);
			// Matches against the "addrId" extra, which defaults to 0, so with no extra only an
			// address whose id is 0 would become currentAddr.
			if(addr.id == this.getIntent().getLongExtra("addrId", 0)){
				this.currentAddr = addr;
			}
			map.put("name", addr.name);
			// Joins the parts with single spaces: sheng "A", shi "B", qu "C" and detail "No.1"
			// give "A B C No.1", and a null part shows as "null".
			String displayAddr = addr.sheng + " " + addr.shi + " " + addr.qu + " " + addr.addrDetail;
			map.put("addr", displayAddr);
			map.put("mobile", addr.mobile);
			map.put("email", addr.email);
			// Each wrapper carries its row index i, so the click handler can look up
			// mAddrs.get(position); this holds while mAddrs matches the rendered rows.
			map.put("btn_edit", new PositionButtonWrapper(i, new IPositionClick(){

				@Override
				public void onPositionClick(int position) {
					Intent intent = new Intent(AddrSelectActivity.this, AddrAddActivity.class);
					// The address object goes to AddrAddActivity as an extra so the edit screen
					// starts from its current values.
					intent.putExtra("addr", mAddrs.get(position));

					AddrSelectActivity.this.startActivityForResult(intent, EDIT_ADDR);
				}
				
			}));
			if(isAddrManager){
			map.put("btn_delete", new PositionButtonWrapper(i, new IPositionClick(){

				@Override
				public void onPositionClick(int position) {

					// The tapped position is parked in numList because the dialog's confirm
					// handler runs later; only one pending delete is kept.
					numList.clear();
					numList.add(position);
					
					new AlertDialog.Builder(AddrSelectActivity.this)
					.setTitle(R.string.tishi)
					.setMessage(R.string.shopcart_del_hint)
					.setPositiveButton(R.string.shopcart_del_yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							
							Integer numInteger = numList.get(0);
							
							// The position is resolved against mAddrs when the user confirms, not
							// when the dialog opens.
							ShouhuoAddr addr =  mAddrs.get(numInteger);
							requestDelAddr(String.valueOf(addr.id));
						}
					})
					.setNegativeButton(R.string.shopcart_del_no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
				}
				
			}));
			}
			
			adapterData.add(map);

		}
		
		// Manager mode binds six keys, including btn_delete, to a layout with a delete button;
		// select mode uses a layout without that button.
		if(isAddrManager){
			SimpleAdapter adapter =  new SimpleAdapter(this, adapterData,
					R.layout.addr_select_item, new String[] { "name",
							"addr", "mobile", "email", "btn_edit", "btn_delete" }, new int[] {
							R.id.addr_name,R.id.addr_dizhi,R.id.addr_mobile, R.id.addr_email, R.id.btn_edit, R.id.btn_delete});
			
			// The binder attaches click handlers to the two buttons; all other views keep
			// SimpleAdapter's default text binding.
			adapter
					.setViewBinder(new AddrSelectViewBinder());
	
			setListAdapter(adapter);
	
			adapter.notifyDataSetChanged();
			
		}else{
			SimpleAdapter adapter =  new SimpleAdapter(this, adapterData,
					R.layout.addr_select_item_no_del, new String[] { "name",
							"addr", "mobile", "email", "btn_edit"}, new int[] {
							R.id.addr_name,R.id.addr_dizhi, R.id.addr_mobile, R.id.addr_email, R.id.btn_edit});
			
			adapter
					.setViewBinder(new AddrSelectViewBinder());
	
			setListAdapter(adapter);
	
			adapter.notifyDataSetChanged();
			
		}
		
		
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		//选中某个地址 
		
		//isAddrManager 状态为false时才有效 
		if(!isAddrManager){
			// Rows were built from mAddrs in the same order, so the list position maps directly to
			// an address.
			ShouhuoAddr addr = mAddrs.get(position);
			// 拿到用户选中的地址 
			
			Intent intent = new Intent();
			intent.putExtra("addr", addr);
			AddrSelectActivity.this.setResult(ON_RESULT_SELECT, intent);
			AddrSelectActivity.this.finish();
			
		}
		
	}
	private void requestDelAddr(String addrId) {
		// The delete endpoint comes from settings under DEL_ADDR and is posted with the same
		// credentials plus addrId.
		String api = settings.getString("DEL_ADDR", "");
		HttpPost request = new HttpPost(api);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userId", app.userId));
		nameValuePairs.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
		nameValuePairs.add(new BasicNameValuePair("addrId", addrId));

		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}

		HttpRequestThread requestThread = new HttpRequestThread(handler,
				request, DEL_ADDR_TAG);
		requestThread.start();
	}
	
	
	class AddrSelectViewBinder implements SimpleAdapter.ViewBinder{

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean result = false;
			// Returning true tells SimpleAdapter the view is already bound; false lets it apply
			// its default binding.
			if(view instanceof Button && data instanceof PositionButtonWrapper){
				Button btn = (Button)view;
				PositionButtonWrapper wrapper = (PositionButtonWrapper)data;
				wrapper.bindEvent(btn);
				result = true;
			}
			return result;
		}
		
	}
	
	/**
	 * Holds at most one position: the row whose delete confirmation is open.
	 */
	ArrayList<Integer> numList = new ArrayList<Integer>();

	// 消息处理
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is hidden for every message, including errors, before anything
			// else runs.
			hideProgressDialog();

			// When checkError returns false, the message is an error that ActivityHelper has
			// already dealt with, so nothing more is done.
			if (ActivityHelper.checkError(AddrSelectActivity.this, msg.what, null) == false) {
				return;
			}

			switch (msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
				int tag = msg.arg1;
				if (tag == GET_ADDR_TAG) {
					String result = (String) msg.obj;
					JSONObject json = ActivityHelper.parseJSON(AddrSelectActivity.this, result, null);
					if (json != null) {

						// Only errorCode 0 replaces the list; any other value leaves the old
						// addresses and rows in place.
						long error = json.getLong("errorCode");
						if( error == 0){
							// The list is cleared only on success, so a failed reload keeps the
							// previous addresses.
							mAddrs.clear();
							JSONArray addrList = json.getJSONArray("list");
							for (int i = 0; i < addrList.size(); ++i) {
								JSONObject addr = addrList.getJSONObject(i);
								ShouhuoAddr shouhuoAddr = new ShouhuoAddr();
								shouhuoAddr.id = addr.getLongValue("id");
								shouhuoAddr.name = addr.getString("name");
								shouhuoAddr.sheng = addr.getString("sheng");
								shouhuoAddr.shi = addr.getString("shi");
								shouhuoAddr.qu = addr.getString("qu");
								// The JSON key "detail" fills addrDetail; every other field uses
								// the same name as its key.
								shouhuoAddr.addrDetail = addr.getString("detail");
								shouhuoAddr.mobile = addr.getString("mobile");
								shouhuoAddr.email = addr.getString("email");
								
								
								mAddrs.add(shouhuoAddr);
									
								
							}
							
							renderList(mAddrs);
							
						}
					}

				}else if (tag == DEL_ADDR_TAG){
					// Any 200 response to a delete triggers a fresh list fetch without reading the
					// body, so a removed row disappears after the reload.
					requestAddr();
					
				}

			}
		}
	};

}
