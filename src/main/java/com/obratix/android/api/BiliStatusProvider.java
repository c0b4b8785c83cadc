package com.obratix.android.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class BiliStatusProvider {
	private static String TAG = "BiliStatusProvider";

	public String uid;
	private String access_token;

	private String[] mLoggedColumnNames = { "uid", "logged" };
	private String[] mAccessKeyColumnNames = { "uid", "access_key" };

	/**
	 * True only when the package is installed and its versionCode is above 301000. A missing
	 * package gives false.
	 */
	private boolean isAvilible(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		try {
			PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
			if (pi.versionCode > 301000)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * judge whether the bili client has logged in
	 * 
	 * @param context
	 * @return
	 */
	public boolean isLogin(Context context) {
		boolean isOpen = false;
		// The provider is queried only when that client is present.
		boolean isInstalled = isAvilible(context, "tv.danmaku.bili");
		if (!isInstalled) {
			isOpen = false;
		} else {

			Cursor cursor = null;
			try {
				ContentResolver cr = context.getContentResolver();
				Uri uri = Uri
						.parse("content://tv.danmaku.bili.providers.BiliDataProvider/status/logged");
				cursor = cr.query(uri, mLoggedColumnNames, null, null,
						null);
				if (cursor == null) {
					return false;
				}
				// Only the first row is read. uid is kept in the field because getAccessToken
				// needs it.
				cursor.moveToFirst();
				uid = cursor.getString(cursor.getColumnIndex("uid"));
				int logged = cursor.getInt(cursor.getColumnIndex("logged"));
				if (logged > 0) {
					isOpen = true;
				} else {
					isOpen = false;
				}
				Log.i(TAG, "UID:" + uid + ",logged:" + isOpen);
				cursor.close();
			} catch (Exception e) {
				// Any failure, such as an absent provider or column, is reported as not logged in.
				if (cursor != null) {
					cursor.close();
				}
				isOpen = false;
			}
		}
		return isOpen;
	}

	/**
	 * isLogin must have set uid first. This returns null without it, on a null cursor, or on any
	 * exception.
	 */
	public String getAccessToken(Context context) {
		if (uid == null) {
			return null;
		}

		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			Uri uri = Uri
					.parse("content://tv.danmaku.bili.providers.BiliDataProvider/status/access_key?uid="
							+ uid);
			cursor = cr.query(uri, mAccessKeyColumnNames, null, null,
					null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			String u = cursor.getString(cursor.getColumnIndex("uid"));
			access_token = cursor.getString(cursor
					.getColumnIndex("access_key"));
			Log.i(TAG, "UID:" + u + ",accessKey received:" + (access_token != null));
			cursor.close();
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}

		return access_token;
	}

}
