/*
 * Lets a user ask for a password reset by entering a mobile number or an email address. The save
 * button validates the input locally. requestResetPwd then posts it and shows a progress dialog,
 * and the handler hides that dialog and turns the server's resetStat into a message. Only a
 * successful reset closes the activity, and only after the user confirms the dialog.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mobclick.android.MobclickAgent;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.mall.util.ValidateHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ForgetPwdActivity extends LoadingActivity {

	/**
	 * Values of resetStat in the reset reply; any other value shows no message.
	 */
	private static final int RESET_SUC = 0;
	private static final int RESET_NO_REG = 1;
	private static final int RESET_TOO_OFTEN = 2;

	/**
	 * Left empty: nothing is fetched when the screen opens, and the request starts only from the
	 * button.
	 */
	@Override
	protected void startProgressTaskThread() {
		
	}

	private EditText mMobileEdit;

	// 重置密码请求返回的处理
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();

			if (!ActivityHelper.checkError(ForgetPwdActivity.this, msg.what, null))
				return;
			
			switch (msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
				String jsonStr = (String) msg.obj;
				JSONObject obj = ActivityHelper.parseJSON(ForgetPwdActivity.this,
						jsonStr, null);

				if (obj == null) {
					return;
				}

				if (obj.getLong("errorCode").longValue() != 0L) {
					return;
				}
								
				// getIntValue yields 0 for a missing field, so a reply without resetStat is
				// treated as success.
				int resetStat = obj.getIntValue("resetStat");
				
				// The field is read again when the reply arrives, so the messages use its current
				// text.
				String input = mMobileEdit.getText().toString();
				switch (resetStat) {
				case RESET_SUC:
					// reset succ
					int alert_str = R.string.forget_pwd_sent_sms;
					
					// The mobile format is checked first; input matching neither keeps the SMS
					// message set above.
					if (ValidateHelper.validateMoblie(input)) {
						alert_str = R.string.forget_pwd_sent_sms;
					} else if (ValidateHelper.validateEmail(input)) {
						alert_str = R.string.forget_pwd_sent_email;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPwdActivity.this);
							
					builder.setMessage(alert_str)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		                // The activity finishes only from the confirm button, so the screen stays
		                // open until the message is dismissed.
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	ForgetPwdActivity.this.finish();
		                }
		            });
			
					AlertDialog dialog = builder.create();
					dialog.show();
					break;
				case RESET_NO_REG:
					// no register
					ActivityHelper.popupAlert(ForgetPwdActivity.this, getString(
							R.string.forget_pwd_alert_mobile_not_used, input));
					break;
					
				case RESET_TOO_OFTEN:
					// too often reset request
					ActivityHelper.popupAlert(ForgetPwdActivity.this, getString(
							R.string.forget_pwd_alert_too_often));
					
					break;
				}
				break;
				
			default:
				break;
			}

		}
	};

	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.forget_pwd_activity);

		bLoadingInit = false;
		
		TextView titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(R.string.forget_pwd_title);

		mMobileEdit = (EditText) findViewById(R.id.edit_zhanghao);

		View btn = findViewById(R.id.btn_save);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String input = mMobileEdit.getText().toString();

				// Either format passes; anything else shows the mobile error and sends nothing.
				if (ValidateHelper.validateMoblie(input) || ValidateHelper.validateEmail(input)) {
					
					MobclickAgent.onEvent(ForgetPwdActivity.this, "forget_pwd_request");
					
					// 通过了验证, 请求重置密码
					requestResetPwd();

				} else {
					// 验证不过, 弹出对应的错误提示框
					ActivityHelper.popupAlert(ForgetPwdActivity.this, getString(
							R.string.register_alert_err_mobile));
				}
			}

		});

	}

	// 请求重置密码
	private void requestResetPwd() {

		String url = settings.getString("RESET_PWD", "");

		// 获取手机号或邮箱
		String zhanghao = mMobileEdit.getText().toString();
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A mobile number and an email address are both sent under the single form key "mobile".
		params.add(new BasicNameValuePair("mobile", zhanghao));

		try {
			// Java guarantees UTF-8 support, so the catch below only logs.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			Log.e("CYDAREN", e1.getMessage());
		}

		HttpRequestThread t = new HttpRequestThread(handler, request);
		t.start();

		// This dialog is hidden first thing in handleMessage, whatever the outcome.
		this.showProgressDialog();
	}
}
