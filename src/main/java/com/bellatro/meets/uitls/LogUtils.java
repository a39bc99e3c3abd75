/*
 * Wraps android.util.Log so that output is written only while Contacts.isDebug() returns true; the
 * one-argument methods use the fixed tag, and e(tag, log) lets the caller choose the tag.
 */
package com.bellatro.meets.uitls;

import android.util.Log;

/**
 *
 * 日志打印  封装调试工具
 *
 */
public class LogUtils {
    private static final String TAG = "WeLook";

    public static void e(String log) {
        if (Contacts.isDebug()) {
            Log.e(TAG, log);
        }
    }
    public static void e(String tag,String log) {
        if (Contacts.isDebug()) {
            Log.e(tag, log);
        }
    }
    public static void d(String log) {
        if (Contacts.isDebug()) {
            Log.d(TAG, log);
        }
    }

    public static void i(String log) {
        if (Contacts.isDebug()) {
            Log.i(TAG, log);
        }
    }

    public static void w(String log) {
        if (Contacts.isDebug()) {
            Log.w(TAG, log);
        }
    }
}
