/*
 * Keeps the whole UserinfoCache as one serialized entry in the "userinfoCache" store. Each save or
 * remove method loads the cache, changes one map entry and writes the whole object back, so the
 * stored copy is replaced on every call. The save methods first copy the token, expiry, avatar and
 * current time from an ObraTixAuth result into the given user.
 */
package com.obratix.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.utils.KeyUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.SecurePreferences;
import com.obratix.android.utils.SerializeUtils;

public class UserinfoCacheModel
{

	private static final String PREFS_NAME = "userinfoCache";
	private Context mContext = null;
	private SecurePreferences preferences;
	private String SecretKey;

	public UserinfoCacheModel(Context c)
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
			preferences = new SecurePreferences(mContext, PREFS_NAME, SecretKey, false);
		} catch (Exception e)
		{
			LogUtils.printExceptionStackTrace(e);
		}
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

	public UserinfoCache getUserinfoCache()
	{
		UserinfoCache userinfo = SerializeUtils.deSerialization(get(ParamDefine.USERINFO_CACHE));
		// With no entry yet, an empty cache with two empty maps is returned, so the remove and
		// save methods have maps to work on.
		if (userinfo == null)
		{
			userinfo = new UserinfoCache();
		}
		return userinfo;
	}

	public void putUserinfoCache(UserinfoCache userinfoCache)
	{
		String serStr = SerializeUtils.serialize(userinfoCache);
		put(ParamDefine.USERINFO_CACHE, serStr);
	}

	/**
	 * Remove the Cache with the username
	 * 
	 * @param uname
	 *            The username (the entry is looked up by mUser.username)
	 * @param mUser
	 *            user
	 */
	public void removeCacheWithUname(String uname, UserParcelable mUser)
	{
		UserinfoCache mUserinfoCache = getUserinfoCache();
		mUserinfoCache.mUserinfoList.remove(mUser.username);
		putUserinfoCache(mUserinfoCache);
	}

	/**
	 * Remove the Cache with the uid
	 * 
	 * @param uid
	 *            The uid
	 */
	public void removeCacheWithUid(String uid, UserParcelable mUser)
	{
		UserinfoCache mUserinfoCache = getUserinfoCache();
		// Removes the entry keyed by the given uid string; an unknown uid still rewrites the cache
		// unchanged.
		mUserinfoCache.mUserinfoUidList.remove(uid);
		putUserinfoCache(mUserinfoCache);
	}

	/**
	 * Save the User Cache with the username
	 * 
	 * @param mUser
	 *            user
	 * @param auth
	 *            the auth result
	 */
	public void saveUserCacheWithUname(UserParcelable mUser, ObraTixAuth auth)
	{
		mUser.access_token = auth.mAccessKey;
		// Integer.valueOf throws NumberFormatException when mMid is not a decimal integer, and the
		// cache is then left unchanged; "12345" gives uid 12345.
		mUser.uid = Integer.valueOf(auth.mMid);
		mUser.username = mUser.username;
		mUser.refresh_token = auth.mAccessKey;
		// An empty or null expiry keeps the previous expire_in; "7200" sets it to 7200.
		if (!TextUtils.isEmpty(auth.mExpires))
		{
			mUser.expire_in = Long.valueOf(auth.mExpires);
		}
		mUser.avatar = auth.mAvatar;
		mUser.s_avatar = auth.mAvatar;
		mUser.last_login_time = System.currentTimeMillis();
		UserinfoCache mUserinfoCache = getUserinfoCache();
		// An existing entry with the same username is replaced, so the map holds at most one user
		// per name.
		mUserinfoCache.mUserinfoList.put(mUser.username, mUser);
		putUserinfoCache(mUserinfoCache);
	}

	/**
	 * Save the User Cache with the uid
	 * 
	 * @param mUser
	 *            user
	 * @param auth
	 *            the auth result
	 */
	public void saveUserCacheWithUid(UserParcelable mUser, ObraTixAuth auth)
	{
		mUser.access_token = auth.mAccessKey;
		mUser.username = mUser.username;
		mUser.refresh_token = auth.mAccessKey;
		if (!TextUtils.isEmpty(auth.mExpires))
		{
			mUser.expire_in = Long.valueOf(auth.mExpires);
		}
		mUser.avatar = auth.mAvatar;
		mUser.s_avatar = auth.mAvatar;
		mUser.last_login_time = System.currentTimeMillis();
		UserinfoCache mUserinfoCache = getUserinfoCache();
		// The uid is not taken from auth here, so the key is whatever mUser.uid already holds; an
		// unset uid files the user under "0".
		mUserinfoCache.mUserinfoUidList.put(String.valueOf(mUser.uid), mUser);
		putUserinfoCache(mUserinfoCache);
	}

}
