/*
 * Groups string constants used as field names: app and merchant identifiers, the action name,
 * version strings, device details such as resolution, model, operator and network, ad fields, user
 * and role ids, and payment amounts and order numbers. Several values repeat ones in ParamDefine,
 * such as "uid", "role", "merchant_id" and "out_trade_no", so a key written from either class
 * gives the same string.
 */
package com.obratix.android.model;

public class CollectDefine {
	public static final String APP_ID = "app_id";
	public static final String MERCHANT_ID = "merchant_id";
	public static final String ACTIONNAME = "actionname";
	public static final String PF_VER = "pf_ver";
	public static final String SDK_VER = "sdk_ver";
	public static final String DP = "dp";
	public static final String RES = "res";
	public static final String MODEL = "model";
	public static final String OPERATORS = "operators";
	public static final String NET = "net";
	public static final String AD_F = "ad_f";
	/**
	 * The constant is named AD_LOACTION_ID while its value is "ad_location_id", so search by the
	 * value when tracing this field.
	 */
	public static final String AD_LOACTION_ID = "ad_location_id";
	public static final String AD_CHANNEL_ID = "ad_channel_id";
	public static final String AD_EXT = "ad_ext";
	public static final String PLATFORM_TYPE = "platform_type";
	public static final String CHANNEL_ID = "channel_id";
	public static final String UDID = "udid";
	public static final String UID = "uid";
	public static final String SDK_LOG_TYPE = "sdk_log_type";
	public static final String GAME_MONEY = "game_money";
	public static final String OUT_TRADE_NO = "out_trade_no";
	public static final String RECHARGE_ORDER_NO = "recharge_order_no";

	public static final String SERVER_ID = "server_id";
	public static final String ROLE = "role";
	public static final String VER = "ver";

	public static final String SUBJECT = "subject";
	public static final String TOTAL_FEE = "total_fee";

	public static final String TYPE = "type";
	public static final String ACCOUNT = "account";
	public static final String CODE = "code";
	public static final String USERNAME = "username";
	public static final String EMAIL = "email";
	public static final String ROLE_ID = "role_id";
	
}
