/*
 * Shows the signed-in user's account balance. onLoadCreate sends a signed-out user to the sign-in
 * screen and binds the balance TextView. startProgressTaskThread posts userId and the access value
 * as a form, on a background HttpRequestThread, to a URL read from settings. The reply comes back
 * through handler, which hides the progress dialog and then shows the balance or sends the user to
 * sign in again.
 */
package com.cydaren.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.HttpRequestThread;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class AccountBalanceActivity extends LoadingActivity {
	
	private TextView txt_account_balance;
	private float accountBalance;
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_balance_activity);

		// Sign-in is opened without finishing or returning, so the rest of setup still runs, but
		// no balance request is sent without a user.
		if( app.bLogined == false )
		{
			goSigninActivity();
			bLoadingInit = false;
		}

		TextView textTitle = (TextView) this.findViewById(R.id.textTitle);
		textTitle.setText(R.string.myxj_account_balance);
		
		txt_account_balance = (TextView)this.findViewById(R.id.txt_account_balance);
	}

	@Override
	protected void startProgressTaskThread() {
		requestAccountBalance();				
	}

	/**
	 * Created during field setup, so it runs on the thread that builds the activity and receives
	 * HttpRequestThread results by message code; it acts only on a 200 reply whose JSON parses.
	 */
	final private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();
			if(ActivityHelper.checkError(AccountBalanceActivity.this, msg.what, null)){
				switch (msg.what) {
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:{
					String jsonstr = (String) msg.obj;
					JSONObject response = ActivityHelper.parseJSON(AccountBalanceActivity.this, jsonstr, null);
					if (response != null) {
						long errorCode = response.getLong("errorCode");
						
						// errorCode 0 carries the balance: for example, a balance of 12.5 is shown
						// through fmt_yuan with "12.5". Code 2 shows permission denied and reopens
						// sign-in; any other code changes nothing.
						if (errorCode == 0L) {
							accountBalance =  response.getFloatValue("balance");
							txt_account_balance.setText(getString(R.string.fmt_yuan , Float.toString(accountBalance)));
						} else if (errorCode == 2L) {
							Toast.makeText(AccountBalanceActivity.this,
									getString(R.string.alert_permission_denied),
									Toast.LENGTH_SHORT).show();
							goSigninActivity();
						}
					}
					
				} break;
				}// end switch
			}// end if ActivityHelper.checkError...
			
		}// end handleMessage
	};

	private void requestAccountBalance()
	{
		final String url = settings.getString("GET_ACC_BALANCE", "");
		HttpPost request = new HttpPost(url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("userId", app.userId));
		nameValuePairs.add(new BasicNameValuePair("encrypt", app.accessEncrypt));

		// If UTF-8 encoding fails, the thread is never started, so only a log line results and no
		// reply reaches the handler.
		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			new HttpRequestThread(handler, request).start();
		} catch (UnsupportedEncodingException e) {
			Log.e("CYDAREN", e.getMessage());
		}
	}

	private void goSigninActivity() {
		Intent intent = new Intent(this, SigninActivity.class);
		startActivity(intent);
	}
}
