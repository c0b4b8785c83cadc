/*
 * Stores the logged-in account in the SecurePreferences store named "login": putUserinfo
 * serializes a UserParcelable under USER and getUserinfo reads it back, while put, get, remove and
 * clear work on single string entries. CoreModel.getUser writes here during init.
 */
package com.obratix.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.utils.KeyUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.SecurePreferences;
import com.obratix.android.utils.SerializeUtils;

public class UserModel
{

	private static final String PREFS_NAME = "login";
	private Context mContext = null;
	private SecurePreferences preferences;
	private String SecretKey;

	public UserModel(Context c)
	{
		this.mContext = c;
		try
		{
			// Same fallback as the other stores: an empty CoreModel.key is filled from KeyUtils
			// before the store opens.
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

	public UserParcelable getUserinfo()
	{
		UserParcelable user = SerializeUtils.deSerialization(get(ParamDefine.USER));
		// Callers never get null; with nothing stored they get an empty UserParcelable whose uid
		// is 0.
		if (user == null)
		{
			user = new UserParcelable();
		}
		return user;
	}

	public void putUserinfo(UserParcelable user)
	{
		String serStr = SerializeUtils.serialize(user);
		put(ParamDefine.USER, serStr);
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
