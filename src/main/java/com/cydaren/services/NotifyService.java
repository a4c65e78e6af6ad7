/*
 * Polls a server for announcements and shows one status-bar notification when it reports one dated
 * in the future. onCreate creates the shared Timer and starts a thread that schedules checkNotify
 * on it. checkNotify fetches the API list, follows its NOTIFY URL, and schedules a NotifyTask on
 * the same timer for the announced time. lastNotifyId, kept across polls, stops an id from being
 * scheduled twice, and onStart clears any notification already shown.
 */
package com.cydaren.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydaren.mall.ApiUrl;
import com.cydaren.mall.MyApp;
import com.cydaren.mall.R;
import com.cydaren.mall.WelcomeActivity;
import com.cydaren.mall.util.CLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NotifyService extends Service {

	/**
	 * Every NotifyTask posts under this one fixed id, so a new notification replaces the old one
	 * and onStart's cancel removes whichever is shown.
	 */
	private static final int ANDR_NOTIFY_ID = 32172430;
	/**
	 * Set only when a notification is actually scheduled, so an id whose time has already passed
	 * is parsed again on each poll.
	 */
	private int lastNotifyId = 0; // ignore same notify id
	private NotificationManager manager;
	private Timer pollTimer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		pollTimer = new Timer();
		new RunNotification().start();
	}

	@Override
	public void onDestroy() {	
		if (pollTimer != null) {
			pollTimer.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		manager.cancel(ANDR_NOTIFY_ID);
	}

	/**
	 * Returns the body only for HTTP 200; any other status or an IOException gives null, which
	 * leaves checkNotify with a null object and no notification. Each call builds its own client
	 * and shuts it down in finally.
	 */
	public String httpRequest(String url) {
		String result = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpRequest = new HttpGet(url);
		
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (IOException e) {
			result = null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	private class RunNotification extends Thread {
		@Override
		public void run() {
			// The first run has delay 0 and repeats every 36 * 1000000 = 36,000,000 ms, which is
			// 10 hours.
			pollTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					CLog.v("CYDAREN", "timer schedule");
					checkNotify();
				}
			}, 0, 36 * 1000000);
		}
		
		/**
		 * Schedules a notification only when errorCode is 0, the "api" object is present, and the
		 * NOTIFY response has notifyType 1 with an id that differs from lastNotifyId.
		 */
		private void checkNotify() {
			String url = ApiUrl.API_LIST + "?from=android&version=" + MyApp.VERSION;
			String notifyUrl;
			String notifyJson;
			String strResult = httpRequest(url);
			JSONObject obj = null;
			
			try {
				obj = JSON.parseObject(strResult);
			} catch (Exception e) {
				obj = null;
			}
			
			if (obj != null) {
				int errorCode = obj.getIntValue("errorCode");
				JSONObject api = obj.getJSONObject("api");
				if (errorCode == 0 && api != null) {
					notifyUrl = api.getString("NOTIFY");
					notifyJson = httpRequest(notifyUrl);
					JSONObject jobj = null;
					try {
						jobj = JSON.parseObject(notifyJson);
					} catch (Exception e) {
						jobj = null;
					}
					
					if (jobj != null && jobj.getIntValue("notifyType") == 1) {
						int notifyId = jobj.getIntValue("notifyId");
						if (lastNotifyId == notifyId) {
							CLog.v("CYDAREN", "has notified");
						} else {
							long delayTime;
							long mobileTime;
							long notifyTime;
							
							String nTitle = jobj.getString("notifyTitle");
							String nMsg = jobj.getString("notifyMessage");
							// notifyTime arrives in seconds and is turned into milliseconds. For
							// example, if it is 5,000 ms ahead of the phone clock, the delay is
							// 5000 and the log says 5 seconds. A zero or negative delay is skipped
							// without recording the id.
							notifyTime = jobj.getLongValue("notifyTime") * 1000;
							mobileTime = System.currentTimeMillis();
							
							delayTime = notifyTime - mobileTime;
							if (delayTime > 0) {
								CLog.v("CYDAREN", "notify schedule start after:" + delayTime / 1000 + " seconds");
								// Scheduled notifications run on the poll timer, which onDestroy cancels.
								pollTimer.schedule(new NotifyTask(nTitle, nMsg), delayTime);
								lastNotifyId = notifyId;
							}
						}
					}
				}
			}
		}
		
		private class NotifyTask extends TimerTask {
			
			public String title;
			public String msg;
			
			public NotifyTask(String title, String msg) {
				this.title = title;
				this.msg = msg;
			}
			
			@Override
			public void run() {
				Notification notification = new Notification();
				// FLAG_AUTO_CANCEL removes the notification when it is tapped. The tap opens
				// WelcomeActivity in a new task and clears any activities above it.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.icon = R.drawable.icon;
				
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
				notification.setLatestEventInfo(getApplicationContext(), title, msg, pendingIntent);
				manager.notify(ANDR_NOTIFY_ID, notification);
			}
		}
		
	}
	
}
