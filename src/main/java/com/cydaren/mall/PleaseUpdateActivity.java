/*
 * Shows an update prompt screen and starts the analytics library's update check, allowed on any
 * network rather than Wi-Fi only.
 */
package com.cydaren.mall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

public class PleaseUpdateActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plz_update_activity);

		((TextView) findViewById(R.id.textTitle)).setText(R.string.plz_update_title);

		MobclickAgent.setUpdateOnlyWifi(false);
		MobclickAgent.update(this);
	}
}
