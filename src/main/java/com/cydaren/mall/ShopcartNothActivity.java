/*
 * Shows the empty-cart screen with the cart tab selected; its button opens FenleiActivity and
 * finishes this screen so Back does not return to the empty page. startProgressTaskThread is empty
 * because nothing is loaded here.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydaren.mall.util.ActivityHelper;

public class ShopcartNothActivity extends LoadingActivity {
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) { 
		
		setContentView(R.layout.shopcart_nothing_activity);
        bLoadingInit = false;
        navSelected = ActivityHelper.NAV_SEL_SHOPCART;
		
        TextView textTitleView = (TextView) findViewById(R.id.textTitle);
        textTitleView.setText(R.string.shopcart_title);
		
		View go = findViewById(R.id.btn_go_shopping);
		go.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopcartNothActivity.this, FenleiActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void startProgressTaskThread() {
		
	}
}
