/*
 * Category screen that lists entries from FenleiAdapter and routes taps and searches. A null item
 * opens BrandsActivity. Any other item opens FenleiNavActivity with its name, its category code,
 * and a SearchCondition holding that code and the item's gender. The search box's Enter key and
 * the search button both pass the typed text to ActivityHelper.goSearch.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydaren.adapter.FenleiAdapter;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.model.SearchCondition;

public class FenleiActivity extends LoadingListActivity {
	private static final String TAG = "CYDAREN_FenleiActivity";
	@Override
	void onLoadCreate(Bundle savedInstanceState) {
		this.bLoadingInit = false;
		setContentView(R.layout.fenlei_activity);
		
		navSelected = ActivityHelper.NAV_SEL_FENLEI;
		
		TextView t = (TextView)findViewById(R.id.textTitle);
		t.setText(R.string.fenlei_title);
		
		mListView = this.getListView();
		
		mAdapter = new FenleiAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				FenleiAdapter.FenleiItem item = (FenleiAdapter.FenleiItem)mAdapter.getItem(position);
				// A null item from getItem stands for the entry that leads to the brand grid
				// instead of a category.
				if (item == null) {
					Intent intent = new Intent(FenleiActivity.this, BrandsActivity.class);
					FenleiActivity.this.startActivity(intent);
					
				} else {
					Intent intent = new Intent(FenleiActivity.this, FenleiNavActivity.class);
					intent.putExtra("name", item.getText());
					intent.putExtra("code", item.getCateCode());
					SearchCondition cond = new SearchCondition();
					cond.catCode = item.getCateCode();
					cond.gender = item.getGender();
					intent.putExtra("search_cond", cond);
					CLog.v(TAG, "click:" + item.getCateCode() +" gender:" + cond.gender);
					FenleiActivity.this.startActivity(intent);
					
				}
			}
		});
		
		final EditText searchEdit = (EditText)findViewById(R.id.searchInput);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bRet = false;
				// Only an Enter key-down starts a search; editor actions without a KeyEvent return
				// false and get the default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					String value = searchEdit.getText().toString();
					ActivityHelper.goSearch(FenleiActivity.this, value, FenleiActivity.this.getString(R.string.search_title));
					
					bRet = true;
				}
				return bRet;
			}
		});
		
		View btnSearch = this.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String value = searchEdit.getText().toString();
				ActivityHelper.goSearch(FenleiActivity.this, value, FenleiActivity.this.getString(R.string.search_title));
			}
			
		});
		
	}
	
	@Override
	void startProgressTaskThread() {
	}
	
	FenleiAdapter mAdapter;
	ListView mListView;
	

}
