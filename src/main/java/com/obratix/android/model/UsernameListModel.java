/*
 * Stores a UNamePwdMap, serialized as one entry under UNAME_PWD_MAP, in the SecurePreferences
 * store "usernamelist"; getUNameList returns a newly constructed UNamePwdMap when nothing is
 * stored.
 */
package com.obratix.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.utils.KeyUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.SecurePreferences;
import com.obratix.android.utils.SerializeUtils;

public class UsernameListModel
{

	private static final String PREFS_NAME = "usernamelist";
	private Context mContext = null;
	private SecurePreferences preferences;
	private String SecretKey;

	public UsernameListModel(Context c)
	{
		this.mContext = c;
		try
		{
			SecretKey = CoreModel.key;
			if (TextUtils.isEmpty(SecretKey) || SecretKey.length() < 0)
			{
				CoreModel.key = KeyUtils.getKey(mContext);
				SecretKey = CoreModel.key;
			}
			// This is the only store in these models opened with true as the last
			// SecurePreferences argument; the others pass false.
			preferences = new SecurePreferences(mContext, PREFS_NAME, SecretKey, true);
		} catch (Exception e)
		{
			LogUtils.printExceptionStackTrace(e);
		}
	}

	public UNamePwdMap getUNameList()
	{
		UNamePwdMap unamepwd = SerializeUtils.deSerialization(get(ParamDefine.UNAME_PWD_MAP));
		// Callers get a UNamePwdMap, never null, even before the first putUNamePwdMap.
		if (unamepwd == null)
		{
			unamepwd = new UNamePwdMap();
		}
		return unamepwd;
	}

	public void putUNamePwdMap(UNamePwdMap unamepwd)
	{
		String serStr = SerializeUtils.serialize(unamepwd);
		put(ParamDefine.UNAME_PWD_MAP, serStr);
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
