/*
 * Dialog-style screen that shows the newest daily show entry from XjContentProvider, or
 * placeholder text when none exists. Tapping the text opens a goods detail or a goods-name search,
 * depending on the entry's protocol, and then closes. The share button sends the entry content as
 * plain text through a chooser.
 */
package com.cydaren.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.cydaren.model.DailyShow;
import com.cydaren.model.SearchCondition;
import com.cydaren.provider.XjContentProvider;

public class DailyShowDialog extends Activity {
	private DailyShow mDailyShow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_show_dialog);
		
		XjContentProvider provider = new XjContentProvider(this);
		
		final View btnShare = findViewById(R.id.btn_share);
		mDailyShow = provider.getLastestDailyShow();
		TextView text = (TextView)findViewById(R.id.textView1);
		// With no entry the share button is hidden, so its handler is never reached with
		// mDailyShow null.
		if (mDailyShow == null) {
			this.setTitle(R.string.home_item_cydaren_calendar);
			text.setText("暂无内容");
			btnShare.setVisibility(View.GONE);
		} else {
			this.setTitle(mDailyShow.title);
			text.setText(mDailyShow.content);
		}
		
		text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// protocolData is read through toString; for PROTO_GOODS it must parse as a long,
				// for example "123" becomes goods_id 123.
				if (mDailyShow != null && mDailyShow.protocol == DailyShow.PROTO_GOODS) {
					Intent intent = new Intent(DailyShowDialog.this, GoodsDetailActivity.class);
					intent.putExtra("goods_id", Long.parseLong(mDailyShow.protocolData.toString()));
					startActivity(intent);
					
				} else if (mDailyShow != null && mDailyShow.protocol == DailyShow.PROTO_SEARCH_NAME) {
					SearchCondition cond = new SearchCondition();
					cond.goodsName = mDailyShow.protocolData.toString();
					Intent intent = new Intent(DailyShowDialog.this, GoodsListActivity.class);
					intent.putExtra("search_cond", cond);
					startActivity(intent);
				} 
				
				// The dialog closes in every case, including when the protocol matches neither
				// branch.
				finish();
			}
			
		});
		
		View btnClose = this.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs the share event to analytics before building the share intent.
				MobclickAgent.onEvent(DailyShowDialog.this, "share_daily_show");
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "示例商城分享");
				intent.putExtra(Intent.EXTRA_TEXT, mDailyShow.content + " @示例商城官方微博");
				// The chooser is titled with the activity title, which is the entry's title when
				// one was loaded.
				startActivity(Intent.createChooser(intent, getTitle()));
			}
			
		});
	}
	
	
	

}
