/*
 * Thin wrappers over android.util.Log, gated by DEBUG. d(msg) and printExceptionStackTrace use the
 * "ObraTix" tag; the others take the caller's tag.
 */
package com.obratix.android.utils;

import android.util.Log;

/**
 * Logs only while DEBUG is true (ObraTix.initialize sets it from its debug argument). A null
 * message is logged as "null".
 */
public class LogUtils {

	public static boolean DEBUG = false;
	private static final String TAG = "ObraTix";

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void printExceptionStackTrace(Throwable e) {
		if (DEBUG) {
			// Logs the exception's toString together with its stack trace.
			Log.e(TAG, String.valueOf(e), e);
		}
	}
}
