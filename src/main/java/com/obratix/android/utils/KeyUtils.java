/*
 * The key is 32 lowercase hex characters: a random UUID without its four dashes.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The secret of the SDK's SecurePreferences (CoreModel.key). It is made once, at random, and kept
 * in the app's private preferences, so it stays the same across runs; losing it makes the stored
 * users unreadable.
 */
public class KeyUtils {

	private static final String PREF_NAME = "obratix_key";
	private static final String KEY = "key";

	/**
	 * synchronized keeps two first calls in this process from each creating and storing a
	 * different key.
	 */
	public static synchronized String getKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(KEY, null);
		if (key == null) {
			key = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the key is on disk before it is returned; clearing
			// app data discards it.
			prefs.edit().putString(KEY, key).commit();
		}
		return key;
	}
}
