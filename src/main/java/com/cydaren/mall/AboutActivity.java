/*
 * Fixed about screen: it sets its layout and title and clears the loading flag, and its
 * background-task hook does nothing, so no data is loaded.
 */
package com.cydaren.mall;

import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends LoadingActivity {
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about_activity);
		bLoadingInit = false;
		
		TextView textTitle = (TextView) this.findViewById(R.id.textTitle);
		textTitle.setText(R.string.about_title);
	}

	@Override
	protected void startProgressTaskThread() {
		// no background task to run
	}

}
