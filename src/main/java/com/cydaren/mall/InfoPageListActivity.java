/*
 * Lists the page titles of one information topic, whose id and title arrive in the launching
 * intent under topic_id and topic_title, and opens InfoPageActivity with the tapped InfoPage.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.model.InfoPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InfoPageListActivity extends LoadingListActivity {

	private ArrayList<InfoPage> mPages;
	@Override
	void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.info_page_list_activity);
		navSelected = ActivityHelper.NAV_SEL_INFO;
		bLoadingInit=false;
		Intent data = getIntent();
		// topic_id is read as a long with 0 as the default, and an id of 0 calls finish().
		long topicId = data.getLongExtra("topic_id", 0);
		String topicTitle = data.getStringExtra("topic_title");
		if(topicId==0){
			finish();
		}
		TextView titleText = (TextView)findViewById(R.id.textTitle);
		titleText.setText(topicTitle);
		mPages = mProvider.getPages(topicId);
		ArrayList<Map<String,Object>> mAdapterData = new ArrayList<Map<String,Object>>();
		// Rows are built in mPages order, so list position i maps directly to mPages.get(i) in
		// onListItemClick.
		for(int i=0;i<mPages.size();i++){
			InfoPage page = mPages.get(i);
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("title",page.title);
			mAdapterData.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this,mAdapterData,R.layout.common_list_item,
				new String[]{"title"},
				new int[]{R.id.textView});
		setListAdapter(adapter);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		InfoPage page = mPages.get(position);
		Intent intent = new Intent(this,InfoPageActivity.class);
		// The whole page object travels in the intent under "page", which requires InfoPage to be
		// Serializable or Parcelable.
		intent.putExtra("page", page);
		startActivity(intent);
	}
	@Override
	void startProgressTaskThread() {}

}
