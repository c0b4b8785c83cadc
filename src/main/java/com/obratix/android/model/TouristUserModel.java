/*
 * Wraps a SecurePreferences store named "TouristLogin" opened with CoreModel.key, and saves or
 * loads one serialized TouristUserParceable under TOURIST_USER alongside plain string entries.
 */
package com.obratix.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.utils.KeyUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.SecurePreferences;
import com.obratix.android.utils.SerializeUtils;

public class TouristUserModel
{

	private static final String PREFS_NAME = "TouristLogin";
	private Context mContext = null;
	private SecurePreferences preferences;
	private String SecretKey;

	public TouristUserModel(Context c)
	{
		this.mContext = c;
		try
		{
			// An empty or null shared key is fetched through KeyUtils and written back to
			// CoreModel.key, so later models reuse it; if construction throws, the exception is
			// logged and preferences stays null.
			SecretKey = CoreModel.key;
			if (TextUtils.isEmpty(SecretKey) || SecretKey.length() < 0)
			{
				CoreModel.key = KeyUtils.getKey(mContext);
				SecretKey = CoreModel.key;
			}
			preferences = new SecurePreferences(mContext, PREFS_NAME, SecretKey, false);
		} catch (Exception e)
		{
			LogUtils.printExceptionStackTrace(e);
		}
	}

	public TouristUserParceable getTouristUserinfo()
	{
		TouristUserParceable user = SerializeUtils.deSerialization(get(ParamDefine.TOURIST_USER));
		// A missing or unreadable entry gives a fresh object with default fields (uid 0, null
		// strings, false flags) instead of null.
		if (user == null)
		{
			user = new TouristUserParceable();
		}
		return user;
	}

	public void putTouristUserinfo(TouristUserParceable user)
	{
		String serStr = SerializeUtils.serialize(user);
		put(ParamDefine.TOURIST_USER, serStr);
	}

	public void put(String key, String val)
	{
		preferences.put(key, val);
	}

	public String get(String key)
	{
		return preferences.getString(key);
	}

	public void remove(String key)
	{
		preferences.removeValue(key);
	}

	public void clear()
	{
		preferences.clear();
	}

}
