/*
 * Static android.util.Log wrappers at error, info and debug level; callers pass just the message,
 * so one logcat filter catches all of them.
 */
package com.quarivik.collection.util;

import android.util.Log;

/**
 * 日志工具: every message goes out under one tag.
 */
public class LogUtil {

	private static final String TAG = "collection";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
