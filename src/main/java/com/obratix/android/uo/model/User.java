/*
 * Holds a logged-in account and keeps part of it in the private SharedPreferences file "user".
 * save writes four fields with commit, so its boolean tells whether the write succeeded. load
 * rebuilds a User from those fields, and clear empties the file. channelPayToken,
 * tencentLoginType, pf and pfkey are never saved, so a loaded User has them null.
 */
package com.obratix.android.uo.model;

import android.content.Context;
import android.content.SharedPreferences;

public class User {
	public String	userID;			// 登陆成功后服务器返回的用户ID
	public String	channelUID;		// 渠道uid QQ 微信 微博
	public String	channelUName;	// 渠道UName QQ 微信
	public String	channelToken;	// 渠道令牌(一般登陆产生的Token)
	public String	channelPayToken;// 渠道支付token
	public String	tencentLoginType;	// 腾讯 qq 和微信
	public String	pf;
	public String	pfkey;

	public User() {
	
	}
	
	/**
	 * channelUID comes before channelToken here, so callers must keep that order or the two values
	 * are swapped.
	 */
	public User(String userID, String channelUID, String channelToken,
			String channelUName) {
		this.userID = userID;
		this.channelToken = channelToken;
		this.channelUID = channelUID;
		this.channelUName = channelUName;
	}

	public static boolean save(Context context, User user) {
		SharedPreferences sp = context.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return sp.edit().putString("userID", user.userID)
				.putString("channelUID", user.channelUID)
				.putString("channelToken", user.channelToken)
				.putString("channelUName", user.channelUName)
				.commit();
	}
	
	public static boolean clear(Context context) {
		SharedPreferences sp = context.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return sp.edit().clear().commit();
	}
	
	public static User load(Context context) {
		User user = null;
		SharedPreferences sp = context.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		// load returns null unless both the userID and channelToken keys exist. channelUID and
		// channelUName can still come back null.
		if (sp.contains("userID") && sp.contains("channelToken")) {
			String userID = sp.getString("userID", null);
			String channelUID = sp.getString("channelUID", null);
			String channelToken = sp.getString("channelToken", null);
			String channelUName = sp.getString("channelUName", null);
			user = new User(userID, channelUID, channelToken, channelUName);
		}
		return user;
	}
}
