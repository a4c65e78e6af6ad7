/*
 * Displays a page handed over in the intent: its title goes in the header and its url is loaded
 * into a WebView, with no background loading step.
 */
package com.cydaren.mall;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.model.InfoPage;

/**
 * Shows one health info page: its title and its url in a WebView.
 */
public class InfoPageActivity extends LoadingActivity {

	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.info_page_activity);
		navSelected = ActivityHelper.NAV_SEL_INFO;
		bLoadingInit = false;

		// The intent must carry a serialized InfoPage under "page"; without it page is null and
		// setting the title throws.
		InfoPage page = (InfoPage) getIntent().getSerializableExtra("page");
		TextView titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(page.title);
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.loadUrl(page.url);
	}

	@Override
	protected void startProgressTaskThread() {
		// no background task to run
	}
}
