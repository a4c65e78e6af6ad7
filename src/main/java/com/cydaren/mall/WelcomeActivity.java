/*
 * Runs the startup screen. It records a start time and fetches an API list from ApiUrl.API_LIST,
 * saving each endpoint URL it returns into the app settings. It then fetches the Zhuanti list from
 * the saved GET_ZHUANTI_LIST URL. Both HTTP threads reply to one Handler, which tells them apart
 * by the tag in arg1, so the Zhuanti request is made only after the API list has been saved. Once
 * that list parses, a short AsyncTask waits out the rest of a two-second display and opens
 * HomeActivity with it. Along the way it stores the device id, phone number and channel, sends a
 * one-time shortcut broadcast and starts NotifyService.
 */
package com.cydaren.mall;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.util.ActivityHelper;
import com.cydaren.mall.util.CLog;
import com.cydaren.mall.util.FileHelper;
import com.cydaren.mall.util.HttpRequestThread;
import com.cydaren.model.Zhuanti;
import com.cydaren.model.ZhuantiListModel;
import com.cydaren.services.NotifyService;

import java.util.ArrayList;

public class WelcomeActivity extends LoadingActivity {
	
	/**
	 * Minimum time in milliseconds that the welcome screen stays up, counted from startStamp.
	 */
	private static final long DISPLAY_DURATION = 2000;	
	/**
	 * Tags passed to HttpRequestThread come back in msg.arg1, so the shared handler knows which
	 * request replied.
	 */
	private static final int APILIST_TAG = 0;	
	private static final int ZHUANTI_TAG = 1;
	/**
	 * Set in startInitRequest before the first request, so network time counts toward
	 * DISPLAY_DURATION.
	 */
	private long startStamp;
	/**
	 * Filled from the parsed Zhuanti reply and handed to HomeActivity as the "zhuanti" extra.
	 */
	private ArrayList<Zhuanti> mZhuanti;
	/**
	 * Runs on the main thread, and every reply first hides the progress dialog. The switch runs
	 * only when ActivityHelper.checkError returns true; its dialog listener finishes the activity.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgressDialog();
			if (ActivityHelper.checkError(WelcomeActivity.this, msg.what, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
	        })) {
				switch (msg.what) {
				case HttpRequestThread.WHAT_HTTP_RESPONSE_200:
					int tag = msg.arg1;
					if (tag == ZHUANTI_TAG) {
						String jsonStr = (String) msg.obj;
						ZhuantiListModel listModel = ZhuantiListModel.parseJSON(jsonStr);
						// An unparseable reply shows a server-issue alert and finishes on
						// dismissal, so HomeActivity is never opened.
						if (listModel == null) {
							ActivityHelper.popupAlert(WelcomeActivity.this, R.string.alert_server_issue, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
					        });
							break;
						}
						mZhuanti = listModel.getList();
						// For example, a reply arriving 1500 ms after startStamp leaves a 500 ms
						// wait; one at 2300 ms gives -300, which MyTimerTask raises to 100 ms.
						long duration = System.currentTimeMillis() - startStamp;
						MyTimerTask task = new MyTimerTask(DISPLAY_DURATION - duration);
						task.execute((Void[]) null);
					} else if (tag == APILIST_TAG) {
						String json = (String)msg.obj;
						initApiList(json);
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Sleeps on a background thread so the main thread stays free, then navigates on the main
	 * thread in onPostExecute.
	 */
	private class MyTimerTask extends AsyncTask<Void, Void, Void> {
		private long milliSeconds;
		public MyTimerTask(long milliSeconds) {
			// Zero or negative means the display time has already passed, so a 100 ms wait is used
			// instead.
			if (milliSeconds <= 0) {
				this.milliSeconds = 100;
			} else {
				this.milliSeconds = milliSeconds;
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(milliSeconds);
			} catch (InterruptedException e) {
				// An interrupted sleep still reaches onPostExecute, so navigation happens early
				// rather than not at all.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			// Finishing after HomeActivity starts keeps the welcome screen out of the back stack.
			// The fade/hold pair replaces the default transition.
			Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
			intent.putExtra("zhuanti", mZhuanti);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
	    }
	}

	@Override
	protected void onLoadCreate(Bundle savedInstanceState) {
		setContentView(R.layout.welcome_activity);
		bLoadingInit = false;
		startInitRequest();
		// 创建快捷图标
		genIcon();			
		Intent intentForServices= new Intent(this, NotifyService.class);
		// 如果Service还未启动，系统会先调用onCreate()方法，接着调用 onStartCommand()方法。
		// 如果Service已经启动了，只会调用onStartCommand()方法
		startService(intentForServices);
	}
	
	/**
	 * Left empty because this screen starts its requests from startInitRequest.
	 */
	@Override
	protected void startProgressTaskThread() {
	}
	
	private void startInitRequest() {
		startStamp = System.currentTimeMillis();
		// 到服务端获取api list
		requestApiList();
		
		// 获取设备的imei号和取TelephonyManager对象
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// A null result leaves MyApp.imei at its previous value; the phone number below is handled
		// the same way.
		if (imei != null) {
			MyApp.imei = imei;
		}
		// 手机号
		String tel = tm.getLine1Number();
		if (tel != null) {
			MyApp.tel = tel;
		}
		
		// 获取渠道
		try {
			// Reads the UMENG_CHANNEL meta-data from the manifest and saves it in settings, where
			// ZhuantiGoodsActivity later sends it as the "channel" parameter.
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			SharedPreferences settings = app.getSettings();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("UMENG_CHANNEL", bundle.getString("UMENG_CHANNEL"));
			editor.commit();
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		FileHelper.isSDCardAvailable();
	}
	
	private void requestApiList() {
		// Builds a URL of the form API_LIST + "?from=android&version=" + MyApp.VERSION.
		StringBuilder api = new StringBuilder(ApiUrl.API_LIST);
		api.append("?from=android&version=");
		api.append(MyApp.VERSION);
		String url = api.toString();
		CLog.v("CYDAREN", "request " + url);
		// Unlike the Zhuanti request, no cache expiry is set here.
		HttpRequestThread thread = new HttpRequestThread(app.apiCache, handler, url, APILIST_TAG);
		thread.start();
	}
	
	private void requestZhuanti() {
		// Reads the URL that initApiList saved just before calling this. The thread is given a
		// 5000 ms cache expiry.
		String url = settings.getString("GET_ZHUANTI_LIST", "");
		CLog.v("CYDAREN", "request " + url);
		HttpRequestThread thread = new HttpRequestThread(app.apiCache, handler, url, ZHUANTI_TAG);
		thread.setCacheExpireTime(5000);
		thread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown on this screen.
		return false;
	}

	/**
	 * ActivityHelper.parseJSON gets a listener that finishes the activity. A null result means
	 * parsing failed, and nothing more happens here.
	 */
	private void initApiList(String json) {
		JSONObject obj = ActivityHelper.parseJSON(this, json, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
        });
		if (obj == null) return;
		int errorCode = obj.getIntValue("errorCode");
		// errorCode 0 copies each endpoint URL from "api" into settings under the same key, for
		// example GET_ZHUANTI_GOODS, which ZhuantiGoodsActivity reads.
		if (errorCode == 0) {
			JSONObject api = obj.getJSONObject("api");
			SharedPreferences settings = app.getSettings();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("GET_DAILY_SHOW", api.getString("GET_DAILY_SHOW"));
			editor.putString("GET_ZHUANTI_LIST", api.getString("GET_ZHUANTI_LIST"));
			editor.putString("GET_ZHUANTI_GOODS", api.getString("GET_ZHUANTI_GOODS"));
			editor.putString("GET_GOODS_DETAIL", api.getString("GET_GOODS_DETAIL"));
			editor.putString("ADD_FAV", api.getString("ADD_FAV"));
			editor.putString("CHECK_SKU_AVAILABLE", api.getString("CHECK_SKU_AVAILABLE"));
			editor.putString("SHOPCART_CALC", api.getString("SHOPCART_CALC"));
			editor.putString("GET_CATEGORY", api.getString("GET_CATEGORY"));
			editor.putString("SEARCH_GOODS", api.getString("SEARCH_GOODS"));
			editor.putString("REQUEST_ENCRYPT", api.getString("REQUEST_ENCRYPT"));
			editor.putString("ODR_CONFIRM", api.getString("ODR_CONFIRM"));
			editor.putString("ODR_MAKE", api.getString("ODR_MAKE"));
			editor.putString("GET_QUAN_AVAILABLE", api.getString("GET_QUAN_AVAILABLE"));
			editor.putString("ADD_QUAN", api.getString("ADD_QUAN"));
			editor.putString("GET_ADDR_LIST", api.getString("GET_ADDR_LIST"));
			editor.putString("ADD_ADDR", api.getString("ADD_ADDR"));
			editor.putString("REG_USER", api.getString("REG_USER"));
			editor.putString("RESET_PWD", api.getString("RESET_PWD"));
			editor.putString("GET_ODRS", api.getString("GET_ODRS"));
			editor.putString("GET_ODR", api.getString("GET_ODR"));
			editor.putString("GET_FAV", api.getString("GET_FAV"));
			editor.putString("DEL_FAV", api.getString("DEL_FAV"));
			editor.putString("MOD_PWD", api.getString("MOD_PWD"));
			editor.putString("GET_BRANDS", api.getString("GET_BRANDS"));
			editor.putString("CANCEL_ORDER", api.getString("CANCEL_ORDER"));
			editor.putString("GET_ORDER_DELIVERY", api.getString("GET_ORDER_DELIVERY"));
			editor.putString("GET_NEAR_MIAOSHA", api.getString("GET_NEAR_MIAOSHA"));
			editor.putString("MAKE_MS_ODR", api.getString("MAKE_MS_ODR"));
			editor.putString("CHECK_UPDATE", api.getString("CHECK_UPDATE"));
			editor.putString("GEN_MS_CODE", api.getString("GEN_MS_CODE"));
			editor.putString("DEL_ADDR", api.getString("DEL_ADDR"));
			editor.putString("UPDATE_ADDR", api.getString("UPDATE_ADDR"));
			editor.putString("GET_ACC_BALANCE", api.getString("GET_ACC_BALANCE"));
			// commit writes synchronously, so requestZhuanti below reads the new GET_ZHUANTI_LIST
			// value.
			editor.commit();
			
			// 到服务端获取专题内容
			requestZhuanti();
		} else if (errorCode == 4) {
			ActivityHelper.popupAlert(this, obj.getString("errorMessage"));
			// 到升级提示界面
			Intent intent = new Intent(this, PleaseUpdateActivity.class);
			startActivity(intent);
			finish();
		} else {
			// The app closes once the message is confirmed.
			new AlertDialog.Builder(this).setMessage(obj.getString("errorMessage")).setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
							ActivityHelper.exitApp(WelcomeActivity.this);
						}
					}).show();
		}
	}
	
	/**
	 * The "installed_shortcut" flag limits the broadcast to once until the settings are cleared.
	 */
	private void genIcon() {
		SharedPreferences settings = app.getSettings();
		String iconkey = "installed_shortcut";
		if (!settings.getBoolean(iconkey, false)) {
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 快捷方式的名称
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			// 不允许重复创建
			intent.putExtra("duplicate", false);
			/**
			 * <intent-filter>
			 * <action android:name="android.intent.action.MAIN"></action>
			 * <category android:name="android.intent.category.LAUNCHER"></category>
			 * </intent-filter>
			 * 这些属性保证该应用程序可以在launcher中启动
			 */
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN); // 指点击后启动的Intent
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Targets this activity by class name built from the package name, so tapping the
			// shortcut re-enters the startup flow.
			shortcutIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".WelcomeActivity"));
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
			
			sendBroadcast(intent);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(iconkey, true);
			editor.commit();
		}
	}
}
