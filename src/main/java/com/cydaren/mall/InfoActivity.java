/*
 * Shows a grid of information topics. A fixed first cell for the daily show is followed by one
 * cell per topic read from mProvider. initGridView builds the adapter rows from the provider's
 * topics and keeps the same list in topics. The click listener maps a grid position back into that
 * list, opening DailyShowDialog for cell 0 and InfoPageListActivity with the topic's id and name
 * for any other cell. Topic pictures are decoded from the app's assets by file name.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.MyViewBinder;
import com.cydaren.model.InfoTopic;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InfoActivity extends LoadingActivity {

	private GridView mGridView;
	/**
	 * Pairs a string resource id and a drawable resource id with the intent that a cell would
	 * start; initData fills mBindData with these.
	 */
	private class InfoBindData {
		public long id;
		public int displayText;
		public int displayIcon;
		public Intent intent;
		public InfoBindData(long ID, int text, int icon, Intent i) {
			id = ID;
			displayText = text;
			displayIcon = icon;
			intent = i;
		}
	}
	private ArrayList<InfoBindData> mBindData = new ArrayList<InfoBindData>();
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.info_activity);
		navSelected = ActivityHelper.NAV_SEL_INFO;
		bLoadingInit=false;
		TextView title=(TextView)findViewById(R.id.textTitle);
		title.setText(R.string.info_title);
		mGridView = (GridView) findViewById(R.id.gridView1);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the daily-show cell that initGridView adds first, so topic cells
				// are offset by one: position 3 opens topics.get(2).
				if(position==0){
					Intent intent = new Intent(InfoActivity.this,DailyShowDialog.class);
					startActivity(intent);
				}else{
					InfoTopic t =topics.get(position-1);
					Intent intent = new Intent(InfoActivity.this,InfoPageListActivity.class);
					intent.putExtra("topic_id",t.id);
					intent.putExtra("topic_title",t.name);
					startActivity(intent);
				}
			}
		});
		initGridView();
	}
	@Override
	protected void startProgressTaskThread() {
	}

	/**
	 * Adds nine entries: the daily-show entry with id 0, then ids 1 through 8. Each numbered entry
	 * gets a fixed string resource and an intent whose topic_id equals its id and whose
	 * topic_title is that string's resource id, an int.
	 */
	private void initData(){
		Intent intent = new Intent(this,DailyShowDialog.class);
		mBindData.add(new InfoBindData(0,R.string.info_i_daily,R.drawable.icon,intent));
		
		ArrayList<InfoTopic> list=mProvider.getInfoTopics();
		for(int i=0;i<list.size();i++){
			InfoTopic t =list.get(i);
			Intent itemIntent = new Intent(this,InfoPageListActivity.class);
			itemIntent.putExtra("topic_id",t.id);
			itemIntent.putExtra("topic_title",t.name);
		}
		
		intent = new Intent(this,InfoPageListActivity.class);
		intent.putExtra("topic_id",1);
		intent.putExtra("topic_title",R.string.info_i_em);
		mBindData.add(new InfoBindData(1,R.string.info_i_em,R.drawable.icon,intent));
	
		
		intent = new Intent(this,InfoPageListActivity.class);
		intent.putExtra("topic_id",2);
		intent.putExtra("topic_title",R.string.info_i_office_health);
		mBindData.add(new InfoBindData(2,R.string.info_i_office_health,R.drawable.icon,intent));

		intent = new Intent(this,InfoPageListActivity.class);
		intent.putExtra("topic_id",3);
		intent.putExtra("topic_title",R.string.info_i_outdoor);
		mBindData.add(new InfoBindData(3,R.string.info_i_outdoor,R.drawable.icon,intent));
		
		intent = new Intent(this,InfoPageListActivity.class);
		intent.putExtra("topic_id",4);
		intent.putExtra("topic_title",R.string.info_i_health_food);
		mBindData.add(new InfoBindData(4,R.string.info_i_health_food,R.drawable.icon,intent));
		
		intent = new Intent(this,InfoPageListActivity.class);
		intent.putExtra("topic_id",5);
		intent.putExtra("topic_title",R.string.info_i_sport_misund);
		mBindData.add(new InfoBindData(5,R.string.info_i_sport_misund,R.drawable.icon,intent));
		
		intent = new Intent(this,InfoPageListActivity.class);
		intent.putExtra("topic_id",6);
		intent.putExtra("topic_title",R.string.info_i_health_tip);
		mBindData.add(new InfoBindData(6,R.string.info_i_health_tip,R.drawable.icon,intent));
		
		intent = new Intent(this,InfoPageListActivity.class);
		intent.putExtra("topic_id",7);
		intent.putExtra("topic_title",R.string.info_i_eq);
		mBindData.add(new InfoBindData(7,R.string.info_i_eq,R.drawable.icon,intent));
		
		intent = new Intent(this,InfoPageListActivity.class);
		intent.putExtra("topic_id",8);
		intent.putExtra("topic_title",R.string.info_i_s);
		mBindData.add(new InfoBindData(8,R.string.info_i_s,R.drawable.icon,intent));
	}
	/**
	 * Set by initGridView; the click listener indexes it, so it must stay in the same order as the
	 * adapter rows after the first.
	 */
	ArrayList<InfoTopic> topics;
	private void initGridView(){
		ArrayList<Map<String,Object>> mAdapterData = new ArrayList<Map<String,Object>>();
		topics=mProvider.getInfoTopics();
		
		// Row 0 stores an Integer drawable id under "pic", while topic rows store a decoded
		// Bitmap. Binding both kinds is left to MyViewBinder.
		Map<String,Object> map0 = new HashMap<String,Object>();
		map0.put("pic",R.drawable.ico_daily);
		map0.put("text",getString(R.string.info_i_daily));
		mAdapterData.add(map0);
		for(int i=0;i<topics.size();i++){
			InfoTopic t =topics.get(i);
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("pic",getImageFromAssetsFile(t.pic));
			map.put("text", t.name);
			mAdapterData.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this,mAdapterData,R.layout.info_grid_item,
				new String[]{"pic","text"},
				new int[]{R.id.pic,R.id.text});
		adapter.setViewBinder(new MyViewBinder());
		mGridView.setAdapter(adapter);
	}

	/**
	 * Opens the named asset and decodes it. On an IOException, the message is logged and null is
	 * returned, so that cell gets no bitmap. BitmapFactory.decodeStream also returns null when the
	 * data cannot be decoded.
	 */
	private Bitmap getImageFromAssetsFile(String fileName)
	{
	    Bitmap image = null;
	    AssetManager am = getResources().getAssets();
	    try
	    {
	        InputStream is = am.open(fileName);
	        image = BitmapFactory.decodeStream(is);
	        is.close();
	    }
	    catch (IOException e)
	    {
	    	CLog.v("CYDAREN",e.getMessage());
	    }
	    return image;
	}
}
