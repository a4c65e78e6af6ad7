/*
 * Debug logging switch; with CAN_LOG false every v call does nothing.
 */
package com.cydaren.mall.util;

import android.util.Log;

public class CLog {
    private static final boolean CAN_LOG = false;
    public static void v(String tag, String msg) {
        if (CAN_LOG)
            Log.v(tag,msg);
    }
}
