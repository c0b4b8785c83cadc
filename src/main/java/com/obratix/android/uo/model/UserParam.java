/*
 * Extends User with per-channel login fields. Both constructors fill only the four base fields, so
 * every added field stays null until set directly.
 */
package com.obratix.android.uo.model;

public class UserParam extends User {
	public String	machine_id;
	public String	oppo_ssoid;
	public String	ouwan_timestamp;
	// for kugou
	public String	kugou_timestamp;
	// for pps
	public String	pps_timestamp;
	public String	pps_sign;
	// for quicksdk
	public String	quickSDK_channel_id;
	// for kaopu
	public KaopuInfo kaopu_info;

	// IP
	public String	ip;

	public static class KaopuInfo {
		public String	appid;
		public String	sign;
		public String	url;
		public String	devicetype;
		public String	channelKey;
		public String	imei;
		public String	tag;
		public String	tagid;
		public String	openid;
		public String	token;
		public String	uname;
		public String	r;
	}
	
	/**
	 * Copies only userID, channelUID, channelToken and channelUName, so pf, pfkey and the pay
	 * token are not carried over. A null user throws NullPointerException.
	 */
	public UserParam (User user) {
		super(user.userID, user.channelUID, user.channelToken, user.channelUName);
	}
	
	public UserParam(String userID, String channelUID, String channelToken,
			String channelUName) {
		super(userID, channelUID, channelToken, channelUName);
	}
}
