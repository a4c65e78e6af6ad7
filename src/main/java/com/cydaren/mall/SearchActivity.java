package com.cydaren.mall;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydaren.mall.util.ActivityHelper;

/**
 * 
 * 搜索界面
 *
 */
public class SearchActivity extends LoadingActivity {
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.search_activity);
		
		this.bLoadingInit = false;
		
		// The keyboard is forced open as soon as the search screen appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		final EditText searchEdit = (EditText) findViewById(R.id.searchInput);
		searchEdit.setOnEditorActionListener(
				new EditText.OnEditorActionListener(){
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
						boolean result = false;
						
						// Only an Enter key press starts a search. Editor actions without a key
						// event, and the key's release, return false and keep their default
						// handling.
						if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							String content = searchEdit.getText().toString();
				    		ActivityHelper.goSearch(SearchActivity.this, content, getString(R.string.search_title));
				    		
				    		result = true;
						}
						
						return result;
					}
					});
		 
		// The button and the Enter key both search the raw field text under the same title.
		View searchBtn = findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
				    	String content = searchEdit.getText().toString();
				    	ActivityHelper.goSearch(SearchActivity.this, content, getString(R.string.search_title));
					}
				});

	}

	
	protected void startProgressTaskThread() {
		//don't need to run sub-task in this activity.
	}

}
