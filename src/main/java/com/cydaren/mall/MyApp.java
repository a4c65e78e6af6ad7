/*
 * Application object shared by every screen: it holds the logged-in user in memory and mirrors it
 * to the "xjsettings" preference file, from which the activities also read their settings.
 * loadUser refreshes the in-memory fields from storage, saveUserInfo writes them, signoutUser
 * clears both, and apiCache is a single cache instance shared through this object.
 */
package com.cydaren.mall;

import android.app.Application;
import android.content.SharedPreferences;

import com.cydaren.mall.util.ExpiredMemCache;

public class MyApp extends Application {
	public static final String ORDER_FROM = "android";
	public static final String REG_FROM = "android";
	public static final int VERSION = 1;
	public static String channel = "";
	public static String tel = "";
	public static String imei = "";

	public static final String STORE_NAME = "xjsettings";
	public static final String STORE_USER_ID = "userid";
	public static final String STORE_USER_NAME = "username";
	public static final String STORE_ACCESS_ENCRYPT = "encrypt";

	public String userId;
	public String userName;
	public String accessEncrypt;

	public boolean bLogined;
	
	public void loadUser() {
		SharedPreferences settings = getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		userId = settings.getString(STORE_USER_ID, null);
		userName = settings.getString(STORE_USER_NAME, null);
		accessEncrypt = settings.getString(STORE_ACCESS_ENCRYPT, null);
		// Logged in only when both the user id and the access value are stored; a missing user
		// name does not matter.
		if (userId == null || accessEncrypt == null) {
			bLogined = false;
		} else
			bLogined = true;
	}

	public SharedPreferences getSettings() {
		return getSharedPreferences(STORE_NAME, MODE_PRIVATE);
	}

	public void saveUserInfo(String userId, String userName, String accessEncrypt) {
		this.userId = userId;
		this.userName = userName;
		this.accessEncrypt = accessEncrypt;
		SharedPreferences settings = getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(STORE_USER_ID, userId);
		editor.putString(STORE_USER_NAME, userName);
		editor.putString(STORE_ACCESS_ENCRYPT, accessEncrypt);
		// commit writes synchronously, so a following loadUser reads the new values.
		editor.commit();
	}

	public void signoutUser() {
		SharedPreferences settings = getSharedPreferences(STORE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(STORE_USER_ID);
		editor.remove(STORE_USER_NAME);
		editor.remove(STORE_ACCESS_ENCRYPT);
		editor.commit();
		// Memory and storage are both cleared, so later loadUser calls also report logged out.
		bLogined = false;
		this.userId = null;
		this.userName = null;
		this.accessEncrypt = null;
	}

	public ExpiredMemCache<String> apiCache = new ExpiredMemCache<String>();

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
