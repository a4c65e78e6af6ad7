/*
 * Password-change screen built on the loading base activity. onLoadCreate turns off the startup
 * spinner and wires the save button, which trims the three fields, checks them with validateInput
 * and, only if they pass, posts the change through requestSetNew. HttpRequestThread delivers the
 * outcome to the handler on the UI thread, which reads the JSON errorCode and either confirms
 * success and closes the screen or shows a failure alert.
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
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.HttpRequestThread;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ModPwdActivity extends LoadingActivity {

	EditText etOldPwd;
	EditText etNewPwd;
	EditText etNewPwdCon;

	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.mod_pwd_activity);
		// Nothing needs loading up front, so no spinner is shown and startProgressTaskThread is
		// not triggered at startup.
		this.bLoadingInit = false;
		((TextView)findViewById(R.id.textTitle)).setText(R.string.mod_pwd_title);
		etOldPwd = (EditText) findViewById(R.id.edit_old_pwd);
		etNewPwd = (EditText) findViewById(R.id.edit_new_pwd);
		etNewPwdCon = (EditText) findViewById(R.id.edit_new_pwd_con);
		View btnSave = findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwdOld = etOldPwd.getText().toString().trim();
				String pwdNew = etNewPwd.getText().toString().trim();
				String pwdNewCon = etNewPwdCon.getText().toString().trim();
				if (validateInput(pwdOld, pwdNew, pwdNewCon)) {
					requestSetNew(pwdOld, pwdNew);
				}
			}
		});
	}

	/**
	 * Left empty because this screen starts no load task.
	 */
	@Override
	protected void startProgressTaskThread() {
	}

	/**
	 * Checks run in order and stop at the first failure, which alerts and focuses that field: old
	 * password non-empty, new password 4 to 20 characters, confirmation equal to the new one. For
	 * example "abc" fails the length test before the confirmation is compared.
	 */
	private boolean validateInput(String pwdOld, String pwdNew, String pwdNewCon) {
		if (pwdOld.equals("")) {
			ActivityHelper.popupAlert(this, getString(R.string.mod_pwd_alert_old));
			etOldPwd.requestFocus();
			etOldPwd.setFocusableInTouchMode(true);
			return false;
		}

		if (pwdNew.length() > 20 || pwdNew.length() < 4) {
			ActivityHelper.popupAlert(this, getString(R.string.register_alert_need_pwd));
			etNewPwd.requestFocus();
			etNewPwd.setFocusableInTouchMode(true);
			return false;
		}

		if (!pwdNew.equals(pwdNewCon)) {
			ActivityHelper.popupAlert(this, getString(R.string.register_alert_confirm));
			etNewPwdCon.requestFocus();
			etNewPwdCon.setFocusableInTouchMode(true);
			return false;
		}

		return true;
	}

	/**
	 * The endpoint URL comes from the "MOD_PWD" settings entry; the user id and access value from
	 * the application object go with the old and new passwords in a UTF-8 form body.
	 */
	private void requestSetNew(String pwdOld, String pwdNew) {
		String path = settings.getString("MOD_PWD", "");
		HttpPost request = new HttpPost(path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", app.userId));
		params.add(new BasicNameValuePair("encrypt", app.accessEncrypt));
		params.add(new BasicNameValuePair("oldPwd", pwdOld));
		params.add(new BasicNameValuePair("newPwd", pwdNew));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			new HttpRequestThread(handler, request).start();
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the request is not sent and nothing is shown to the user.
			Log.e("CYDAREN", e.getMessage());
		}
	}

	/**
	 * Created on the UI thread during construction, so replies from the request thread are handled
	 * there.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// No spinner is opened for this request; the flags in hideProgressDialog make this
			// call do nothing when none is open.
			hideProgressDialog();
			// Failures that checkError reports end handling here. Otherwise a successful reply
			// carries the response text in obj.
			if (!ActivityHelper.checkError(ModPwdActivity.this, msg.what, null))
				return;
			switch (msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
				String jsonStr = (String) msg.obj;
				JSONObject obj = ActivityHelper.parseJSON(ModPwdActivity.this, jsonStr, null);
				if (obj != null) {
					// An errorCode of 0 means success; any other value shows the failure alert and
					// keeps the screen open.
					long errorCode = obj.getLong("errorCode");
					if (errorCode == 0) {
						// The screen closes once the message is confirmed.
						AlertDialog.Builder builder = new AlertDialog.Builder(ModPwdActivity.this);
						builder.setMessage(R.string.mod_pwd_succ).setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityHelper.popupAlert(ModPwdActivity.this, getString(R.string.mod_pwd_failure));
					}
				}
				break;
			default:
				break;
			}
		}
	};

}
