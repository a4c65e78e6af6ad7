/*
 * Stand-in for the analytics, feedback and update SDK that the screens call. The real SDK can't be
 * had here: this one only logs each call under the tag "MobclickAgent" so that the app runs.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static final String TAG = "MobclickAgent";

    public static void onError(Context context) {
        Log.i(TAG, "onError " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent " + event);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.i(TAG, "onEvent " + event + " " + label);
    }

    /**
     * Unlike the real SDK, which opens its feedback screen here, this stub starts no activity and
     * only logs the caller's class name.
     */
    public static void openFeedbackActivity(Context context) {
        Log.i(TAG, "openFeedbackActivity " + context.getClass().getSimpleName());
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        Log.i(TAG, "setUpdateOnlyWifi " + onlyWifi);
    }

    public static void update(Context context) {
        Log.i(TAG, "update " + context.getClass().getSimpleName());
    }
}
