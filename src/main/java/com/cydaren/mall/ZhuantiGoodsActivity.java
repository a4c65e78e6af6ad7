/*
 * Shows the goods of one Zhuanti in a grid. onLoadCreate reads the title and id from the launching
 * intent and attaches an empty adapter. startProgressTaskThread posts the id and the saved channel
 * to the GET_ZHUANTI_GOODS URL, and the handler fills the adapter from the parsed reply. Tapping
 * an item opens GoodsDetailActivity.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.cydaren.adapter.ZhuantiGoodsAdapter;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.ZhuantiGoods;
import com.cydaren.model.ZhuantiGoodsModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ZhuantiGoodsActivity extends LoadingActivity {
	
	private static final String TAG = "CYDAREN_ZhuantiGoodsActivity";
	GridView mGridView;
	ZhuantiGoodsAdapter mAdapter;
	long mZhuantiId;
	
	/**
	 * Passing null listeners to checkError and popupAlert means errors only show a message; unlike
	 * WelcomeActivity, the screen stays open.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgressDialog();
			if (ActivityHelper.checkError(ZhuantiGoodsActivity.this, msg.what, null)) {
				switch (msg.what) {
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
					// 获取从网上请求到的json字符串
					String json = (String) msg.obj;
					ZhuantiGoodsModel model = ZhuantiGoodsModel.parseJSON(json);
					
					if (model == null) {
						ActivityHelper.popupAlert(ZhuantiGoodsActivity.this, R.string.alert_server_issue, null);
						break;
					}
					List<ZhuantiGoods> list = model.getList();
					mAdapter.setList(list);
					// The list and bLoaded are both set before notifyDataSetChanged, so the redraw
					// sees them together.
					mAdapter.bLoaded = true;
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.zhuanti_goods_activity);
		Intent intent = getIntent();
		String title = intent.getStringExtra("zhuanti_name");
		// A missing extra gives 0, which is then sent as id "0".
		mZhuantiId = intent.getLongExtra("zhuanti_id", 0);
		TextView titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(title);
		CLog.v("CYDAREN", "title" + title);
		mGridView = (GridView) findViewById(R.id.gridView1);
		mAdapter = new ZhuantiGoodsAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ZhuantiGoodsActivity.this, GoodsDetailActivity.class);
				// The row id that the grid reports from the adapter is passed on as goods_id.
				intent.putExtra("goods_id", id);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clears the adapter's cache on every stop, not only when the screen closes.
		mAdapter.clearCache();
		CLog.v(TAG, "onStop");
	}
	
	@Override
	protected void startProgressTaskThread() {
		// URL and channel come from settings written by WelcomeActivity during startup.
		String url = settings.getString("GET_ZHUANTI_GOODS", "");
		HttpPost request = new HttpPost(url);
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		params.add(new BasicNameValuePair("id", Long.toString(mZhuantiId)));
		
		String channel = settings.getString("UMENG_CHANNEL", "");
		params.add(new BasicNameValuePair("channel", channel));
		
		try {
			// Form-encodes the parameters as UTF-8, giving a body such as id=12&channel=xyz.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the request is still sent, without a form body.
			Log.e("CYDAREN", e.getMessage());
		}
		
		new HttpRequestThread(handler, request).start();
	}
}
