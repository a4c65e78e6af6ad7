/*
 * Registers a user account: onLoadCreate wires the three input boxes and a save button, whose
 * click runs validateInput and, only if every check passes, requestRegister. requestRegister posts
 * the form from a new HttpRequestThread, which reports back through handler. The handler reads the
 * JSON reply, saves the returned id and key and closes with result 1 on success, or shows the
 * server's message otherwise. The account box is read again when the reply arrives, so its current
 * text is what gets saved and shown.
 */
package com.cydaren.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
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

/**
 * 
 * 用户注册
 * 
 */
public class RegisterActivity extends LoadingActivity {

	private EditText mZhanghaoEdit;
	private EditText mPwdEdit;
	private EditText mCfmPwdEdit;

	/**
	 * Built with no Looper argument while the activity is constructed, so it is bound to that
	 * thread and its messages are handled there, where the widgets can be touched.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			RegisterActivity.this.hideProgressDialog();
			// Only a message that passes checkError is examined further, and within that only
			// WHAT_HTTP_RESPONSE_200 is acted on.
			boolean pass = ActivityHelper.checkError(RegisterActivity.this, msg.what, null);

			if (pass) {
				switch (msg.what) {
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200: { // 收到服务器端返回的数据

					String jsonStr = (String) msg.obj;
					JSONObject jsonObj = ActivityHelper.parseJSON(RegisterActivity.this, jsonStr, null);

					if (jsonObj != null) {
						Long errCode = jsonObj.getLong("errorCode");

						// errorCode 0 means the call worked; success then tells a new account from
						// one whose login is already taken.
						if (errCode == 0) {
							String suc = jsonObj.getString("success");
							String name = mZhanghaoEdit.getText().toString();

							if (suc.equals("true")) {
								String id = jsonObj.getString("id");
								String key = jsonObj.getString("encrypt");
								app.saveUserInfo(id, name, key);

								String aler = getString(R.string.register_alert_succ, name);
								Toast.makeText(RegisterActivity.this, aler, Toast.LENGTH_LONG).show();

								// Result code 1 lets the calling activity know registration
								// succeeded.
								RegisterActivity.this.setResult(1);
								RegisterActivity.this.finish();
							} else {
								String aler = getString(R.string.register_alert_mobile_occupied, name);
								ActivityHelper.popupAlert(RegisterActivity.this, aler);
							}
						} else {
							String errMsg = jsonObj.getString("errorMessage");
							ActivityHelper.popupAlert(RegisterActivity.this, errMsg);
						}
					}
					break;
				}
				}
			}
		}

	};

	protected void onLoadCreate(Bundle savedInstanceState) {

		setContentView(R.layout.register_activity);

		this.bLoadingInit = false;

		((TextView) findViewById(R.id.textTitle)).setText(R.string.register_title);

		mZhanghaoEdit = ((EditText) findViewById(R.id.edit_zhanghao));
		mPwdEdit = ((EditText) findViewById(R.id.edit_pwd));
		mCfmPwdEdit = ((EditText) findViewById(R.id.edit_confirm_pwd));

		View saveButton = findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (validateInput()) {
					requestRegister();
				}
			}
		});
	}
	
	protected void startProgressTaskThread() {
		//don't need to run sub-task in this activity.
	}

	private void requestRegister() {
		// The endpoint comes from the stored "REG_USER" setting, with "" as its default.
		String url = settings.getString("REG_USER", "");
		String usr = mZhanghaoEdit.getText().toString();
		// The password is trimmed just as validateInput trimmed it, so the checked and the sent
		// values agree, but the login name is sent untrimmed.
		String pwd = mPwdEdit.getText().toString().trim();

		HttpPost post = new HttpPost(url);
		List<NameValuePair> postParamList = new ArrayList<NameValuePair>();
		postParamList.add(new BasicNameValuePair("mobile", usr));
		postParamList.add(new BasicNameValuePair("pwd", pwd));
		postParamList.add(new BasicNameValuePair("from", MyApp.REG_FROM));

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParamList, "UTF-8");
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure only a log line is written, and the request is still started
			// below.
			Log.e("CYDAREN", e.getMessage());
		}

		HttpRequestThread registerThread = new HttpRequestThread(handler, post);
		registerThread.start();
	}

	/**
	 * Checks run in order and stop at the first failure, so at most one alert appears and focus
	 * moves to that box.
	 */
	private boolean validateInput() {

		boolean result = true;
		String loginName = mZhanghaoEdit.getText().toString();

		if (!ValidateHelper.validateMoblie(loginName) && !ValidateHelper.validateEmail(loginName)) {
			result = false;
			ActivityHelper.popupAlert(this, getString(R.string.register_alert_err_mobile));

			mZhanghaoEdit.requestFocus();
			mZhanghaoEdit.setFocusableInTouchMode(true);
		} else {
			String pwd = mPwdEdit.getText().toString().trim();
			int len = pwd.length();

			// Length counts the trimmed text: "  abc " is 3 and fails, 4 to 20 characters pass, 21
			// fails.
			if (len < 4 || len > 20) {
				result = false;
				ActivityHelper.popupAlert(this, getString(R.string.register_alert_need_pwd));

				mPwdEdit.requestFocus();
				mPwdEdit.setFocusableInTouchMode(true);
			} else {
				String confirmPwd = mCfmPwdEdit.getText().toString().trim();

				if (!pwd.equals(confirmPwd)) {
					result = false;
					ActivityHelper.popupAlert(this, getString(R.string.register_alert_confirm));

					mCfmPwdEdit.requestFocus();
					mCfmPwdEdit.setFocusableInTouchMode(true);
				}
			}
		}

		return result;
	}
}
