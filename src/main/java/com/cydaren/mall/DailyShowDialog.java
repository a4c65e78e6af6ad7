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
		this.mDailyShow = provider.getLastestDailyShow();
		TextView text = (TextView)findViewById(R.id.textView1);
		if (this.mDailyShow == null) {
			this.setTitle(R.string.home_item_cydaren_calendar);
			text.setText("暂无内容");
			btnShare.setVisibility(View.GONE);
		} else {
			this.setTitle(this.mDailyShow.title);
			text.setText(this.mDailyShow.content);
		}
		
		text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (DailyShowDialog.this.mDailyShow != null) {
					int protocol = DailyShowDialog.this.mDailyShow.protocol;
				}
				if (DailyShowDialog.this.mDailyShow != null && DailyShowDialog.this.mDailyShow.protocol == DailyShow.PROTO_GOODS) {
					Intent intent = new Intent(DailyShowDialog.this, GoodsDetailActivity.class);
					intent.putExtra("goods_id", Long.parseLong(DailyShowDialog.this.mDailyShow.protocolData.toString()));
					DailyShowDialog.this.startActivity(intent);
					
				} else if (DailyShowDialog.this.mDailyShow != null && DailyShowDialog.this.mDailyShow.protocol == DailyShow.PROTO_SEARCH_NAME) {
					SearchCondition cond = new SearchCondition();
					cond.goodsName = DailyShowDialog.this.mDailyShow.protocolData.toString();
					Intent intent = new Intent(DailyShowDialog.this, GoodsListActivity.class);
					intent.putExtra("search_cond", cond);
					DailyShowDialog.this.startActivity(intent);
				} 
				
				DailyShowDialog.this.finish();
			}
			
		});
		
		View btnClose = this.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DailyShowDialog.this.finish();
			}
			
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(DailyShowDialog.this, "share_daily_show");
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "示例商城分享");
				intent.putExtra(Intent.EXTRA_TEXT, DailyShowDialog.this.mDailyShow.content + " @示例商城官方微博");
				DailyShowDialog.this.startActivity(Intent.createChooser(intent, getTitle()));
			}
			
		});
	}
	
	
	

}
