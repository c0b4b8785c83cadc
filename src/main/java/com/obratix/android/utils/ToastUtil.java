/*
 * Short and long toasts, plus one variant that posts to the UI thread.
 */
package com.obratix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showCustomToast(Context context, String msg) {
		// makeText needs a thread with a Looper, so call this and showCustomToastLong on the UI
		// thread.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showCustomToastLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Unity calls this from its own thread, so the toast is posted to the activity's UI thread.
	 */
	public static void showToast(final Activity activity, final String msg) {
		// The toast shows after this method returns; activity and msg are final so the Runnable
		// can capture them.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
