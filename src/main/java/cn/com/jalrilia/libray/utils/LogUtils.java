/*
 * Writes debug, info and error lines under one shared tag; String.valueOf turns a null message
 * into "null".
 */
package cn.com.jalrilia.libray.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void d(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
