/*
 * Signs the user in by posting username and password to the URL stored under REQUEST_ENCRYPT,
 * saving the returned id, name and encrypt value through app.saveUserInfo, then leaving for the
 * screen chosen by the "backto" extra. backTo is read once in onLoadCreate and indexes backToMap;
 * a successful response in handler and a successful return from registration both end in goBackTo.
 * The register and forgot-password buttons open their screens, registration for a result.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SigninActivity extends LoadingActivity {

	private static final int REGISTER_REQUEST_CODE = 1;
	
	/**
	 * Each BACKTO value is an index into backToMap, so it must equal the position of its target
	 * class; BACKTO_POP_STACK (0) is handled by finishing, so HomeActivity at index 0 is never
	 * opened by goBackTo.
	 */
	public static final int BACKTO_POP_STACK = 0;
	public static final int BACKTO_SHOPCART = 1;
	public static final int BACKTO_MY_XJ = 2;
	public static final int BACKTO_ORDERCONFIRM = 3;
	public static final int BACKTO_MIAOSHA_ORDERCONFIRM = 4;
	
	private static Class backToMap[] = {
		HomeActivity.class, ShopcartActivity.class, MyXjActivity.class, OrderConfirmActivity.class, SecondKillOrderConfirmActivity.class
	};
	
	private EditText editUsername;
	private EditText editPassword;
	private int backTo;
	
	@Override
	protected void onLoadCreate(Bundle savedInstanceState) { 
		
		setContentView(R.layout.signin_activity);
        bLoadingInit = false;
		
        // A missing extra defaults to BACKTO_POP_STACK, which returns to whatever screen opened
        // this one.
        backTo = getIntent().getIntExtra( "backto", BACKTO_POP_STACK);
    	
    	TextView textTitleView = (TextView) findViewById(R.id.textTitle);	
    	textTitleView.setText(R.string.signin_title);
    	
    	editUsername = (EditText) findViewById(R.id.signin_username); 
    	editPassword = (EditText) findViewById(R.id.signin_password); 
    	
    	View btnLogin = findViewById(R.id.btn_login);
    	View btnRegister = findViewById(R.id.btn_register);
		View btnForgotPwd = findViewById(R.id.btn_forgetpwd);
    	
    	btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String username = editUsername.getText().toString();
				String pwd = editPassword.getText().toString();
				// Blank or whitespace-only fields stop before any request; the text that is sent
				// is not trimmed.
				if(username.trim().equals("") || pwd.trim().equals("")){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
					builder.setMessage(getString(R.string.signin_alert_need_input))
					       .setPositiveButton(R.string.signin_alert_need_input_btn, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					           }
					       });
					
					AlertDialog dialog = builder.create();
					dialog.show();
					
					return;
				}
		    	
		    	String url = settings.getString("REQUEST_ENCRYPT", "");
				HttpPost request = new HttpPost(url);
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("loginname", username));
				params.add(new BasicNameValuePair("password", pwd));
					
				try {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}catch (UnsupportedEncodingException e) {
					Log.e("CYDAREN",e.getMessage());
				}
				
				// No progress dialog is shown for login; the response arrives on handler.
				HttpRequestThread requestThread = new HttpRequestThread(handler, request);
				requestThread.start();
				MobclickAgent.onEvent(SigninActivity.this, "signin", "login_click");
			}
		});
    	
    	btnRegister.setOnClickListener(btnRegisterHandler);
    	btnForgotPwd.setOnClickListener(btnForgotPwdHandler);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Result code 1 from RegisterActivity is handled like a successful login and leaves
		 // through goBackTo.
		 if(requestCode==REGISTER_REQUEST_CODE && resultCode == 1){
				goBackTo();
		}
	}

	/**
	 * errorCode 0 stores the returned user info and leaves; any other errorCode shows the
	 * auth-failed dialog and keeps the user on this screen.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if(!ActivityHelper.checkError(SigninActivity.this, msg.what, null))
				return;
			
			switch(msg.what) {
			case HttpRequestThread.WHAT_HTTP_RESPONSE_200:

				String json = (String)msg.obj;
				JSONObject model = ActivityHelper.parseJSON(SigninActivity.this, json, null);
				
				//id name encrypt
				if(model==null){
					return;
				}
				
				if(model.getIntValue("errorCode")==0){
					String id = model.getString("id");
					String name = model.getString("name");
					String encrypt = model.getString("encrypt");
					
					app.saveUserInfo(id,name,encrypt);
					goBackTo();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
					builder.setMessage(R.string.signin_alert_auth_failed)
					       .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					           }
					       });
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				
				break;
				
			default:
				break;
			}
		}

		
		};
		
		@Override
		protected void startProgressTaskThread(){}
    
    private View.OnClickListener btnRegisterHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(SigninActivity.this, "signin","reg_click");
			
			Intent intent = new Intent(SigninActivity.this, RegisterActivity.class);
			// REGISTER_REQUEST_CODE lets onActivityResult recognise the return from registration.
			startActivityForResult(intent, REGISTER_REQUEST_CODE);
		}
	};
	
	private View.OnClickListener btnForgotPwdHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(SigninActivity.this, "signin","forget_pwd_click");
			Intent intent = new Intent(SigninActivity.this, ForgetPwdActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * All extras of the starting intent are forwarded, so data passed to this screen reaches the
	 * target; e.g. backto 3 opens OrderConfirmActivity with the same extras. finish drops sign-in
	 * from the back stack either way.
	 */
	private void goBackTo(){
		
		if(backTo==BACKTO_POP_STACK){
			finish();
		}else{
			Intent intent = new Intent(this, backToMap[backTo]);
			intent.putExtras(getIntent());
    		startActivity(intent);
    		finish();
		}
	}
}
