// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// its log helper.
package com.easysocket.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "EasySocket";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
