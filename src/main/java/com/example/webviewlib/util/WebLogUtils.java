/*
 * Wraps `android.util.Log` at five levels under one fixed tag. Each call writes only while the
 * shared `isLog` switch is true.
 */
package com.example.webviewlib.util;

import android.util.Log;

public class WebLogUtils {
	/**
	 * Nothing in this class changes this value, so logging stays on.
	 */
	private static boolean isLog = true;
	private static final String TAG = "hxinfo";

	public static void v(String msg) {
		if (isLog) {
			Log.v(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (isLog) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (isLog) {
			Log.i(TAG, msg);
		}

	}

	public static void w(String msg) {
		if (isLog) {
			Log.w(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (isLog) {
			Log.e(TAG, msg);
		}
	}
}
