package com.obratix.android.api;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Exception that carries a numeric result code. mCode stays -1 (E_FAIL) when only a message or a
 * cause is given.
 */
public class ObraTixExceptionCode extends Exception {

	public int mCode = -1;
	/**
	 * Holds the whole response object only when the three-argument constructor is used. Otherwise
	 * it is null.
	 */
	public JSONObject newConfig;

	public static final int E_FAIL = -1;
	public static final int S_OK = 0; // S_OK
	public static final int E_JSON_RESOLVE_ERROR = -10001; // JSON解析错误
	public static final int E_RESPONSE_EMPTY = -10002; // JSON结果为空
	public static final int E_FILENAME_IS_NOT_EXISTS = -1003;
	public static final int E_MD5_ERROR = -1004;
	public static final int E_FILESIZE_RROR = -1005;
	public static final int E_FONTSIZE_INVALID = -1006;
	public static final int E_MODE_INVALID = -1007;
	public static final int E_CONTENT_IS_TOO_LONG = -1010;
	public static final int E_PLAYTIME_ERROR = -1011;
	public static final int E_INDEX_IS_NOT_EXISTS_ON_DB = -1001;
	public static final int E_USED_ACTIVATION = 500011;
	/**
	 * This shares -1 with E_FAIL and the default mCode. getErrorMessage gives an exception with
	 * this code its own message, when it has one, rather than this entry's text.
	 */
	public static final int E_APPLICATION_NOT_EXISTS_OR_IS_BANNDED = -1;

	/** api signature invalid */
	public static final int E_API_SIGN_INVALID = -3;
	public static final int E_ACCOUNT_IS_NOT_LOGIN = -101;
	public static final int E_CREDITS_IS_NOT_ENOUGH = -103;
	public static final int E_COINS_IS_NOT_ENOUGH = -104;
	public static final int E_CAPTCHA_IS_NOT_MATCH = -105;
	public static final int E_ACCESS_DENIED = -403;

	public static final int E_REQUEST_ERROR = -400;
	/** 服务端维护中 */
	public static final int E_IN_MAINTENANCE = -444;
	public static final int E_SERVER_INTERNAL_ERROR = -500;
	public static final int E_SYSTEM_ERROR = -501;
	public static final int E_SERVER_API_ERROR = -502; // 内部API请求错误
	public static final int E_SERVER_REQUESET_FREQUENT = -503; // api 调用过快
	public static final int E_SERVER_CONFIG_ERROR = 600000;
	public static final int E_INVALD_ACTIVATION = 500010; // 无效的激活码
	public static final int E_NOT_MATCHED_ACTIVATION = 500014; // 无效的激活码

	/** email format error */
	public static final int E_EMAIL_FORMAT_ERROR = -621;
	public static final int E_EMAIL_EXISTS = 500009;
	/** not found */
	public static final int E_DOCUMENT_IS_NOT_EXISTS = -404;

	/** access token invalid */
	public static final int E_ACCESS_KEY_INVALID = -2;
	/** account is banned */
	public static final int E_ACCOUNT_IS_BANNDED = -102;

	public static final int E_USERNAME_TOO_LONG = 500005;
	public static final int E_PASSWORD_TOO_SHORT = 500006;
	public static final int E_USERNAME_FORMAT_ERROR = 500007;
	public static final int E_USERNAME_EXISTS = 500008;
	public static final int E_CARD_IS_GIVEN_AWAY = -203;
	public static final int E_LOTTERY_IS_END = -202;
	public static final int E_LOTTERY_IS_NOT_STARTED = -201;
	public static final int E_INDEX_IS_EXISTS = -1002;
	public static final int E_USER_IS_NOT_EXISTS = 500003;
	public static final int E_PASSWORD_RETRIED_TOO_MANY_TIMES = 500004;
	public static final int E_PASSWORD_ERROR = 500002;
	public static final int E_CONTENT_HAVE_CONTAIN_UNALLOW_KEYWORDS = -1008;
	/** 被禁止的 */
	public static final int E_YOU_HAVE_BEEN_BANNED = -1009;
	/** 该游戏还没有被激活 */
	public static final int E_GAME_NOT_ACTIVEABLE = 500001;
	/** 该游戏不需要激活 */
	public static final int E_ACTIVATION_UNNECESSARY = 500012;
	/** 激活失败，激活码可能已被使用 */
	public static final int E_FAIL_ACTIVATION = 500013;
	/** 激活次数超过限制 */
	public static final int E_ACTIVE_COUNT_TRIGGLE_LIMITS = -624;
	/** 该密码已被泄露过 */
	public static final int E_PASSWORD_IS_LEAKED = -628;
	/** 手机号不合法 */
	public static final int E_TEL_INVALID = 500015;
	/** 手机号已存在 */
	public static final int E_TEL_EXIST = 500016;
	/** 验证码发送失败 */
	public static final int E_SEND_CAPATCHA_ERROR = 500017;
	/** 添加订单失败 */
	public static final int E_ADD_PAY_ORDER_ERROR = 500018;
	/** 用户名不存在 */
	public static final int E_USER_NOT_EXIST = 500019;
	/** 昵称或者密码过短 */
	public static Integer E_NICKNAME_OR_PWD_TOO_SHORT = 500020;
	/** 昵称过长 */
	public static Integer E_NICKNAME_TOO_LONG = 500021;
	/** 昵称已存在 */
	public static Integer E_NICKNAME_EXIST = 500022;
	/** 密码错误 */
	public static Integer E_PWD_ERROR = 500023;

	private static final long serialVersionUID = 6062542950042876578L;
	/**
	 * Keys are boxed Integers, so the lint hint about sparse arrays is silenced. The map is public
	 * and mutable, and the messages below are what getErrorMessage returns.
	 */
	@SuppressLint("UseSparseArrays")
	public static final Map<Integer, String> CODE_MAP = new HashMap<Integer, String>();
	static {
		CODE_MAP.put(E_APPLICATION_NOT_EXISTS_OR_IS_BANNDED, "AppKey不存在或者已封禁");
		CODE_MAP.put(E_ACCESS_KEY_INVALID, "无效的登录Token(登录已过期");
		CODE_MAP.put(E_API_SIGN_INVALID, "无效的API签名(程序错误)");
		CODE_MAP.put(E_ACCOUNT_IS_NOT_LOGIN, "未登录");
		CODE_MAP.put(E_ACCOUNT_IS_BANNDED, "帐号已封禁");
		CODE_MAP.put(E_CREDITS_IS_NOT_ENOUGH, "积分不足(网站功能)");
		CODE_MAP.put(E_COINS_IS_NOT_ENOUGH, "硬币不足(网站功能)");
		CODE_MAP.put(E_CAPTCHA_IS_NOT_MATCH, "与验证码不匹配");
		CODE_MAP.put(E_LOTTERY_IS_NOT_STARTED, "抽奖还未开始(网站功能)");
		CODE_MAP.put(E_LOTTERY_IS_END, "抽奖已结束(网站功能)");
		CODE_MAP.put(E_CARD_IS_GIVEN_AWAY, "(网站功能)");
		CODE_MAP.put(E_REQUEST_ERROR, "请求错误(参数不合法,请求方式不正确)");
		CODE_MAP.put(E_ACCESS_DENIED, "拒绝访问(未登录,或用户权限不足)");
		CODE_MAP.put(E_DOCUMENT_IS_NOT_EXISTS, "请求的内容不存在(网站功能)");
		CODE_MAP.put(E_IN_MAINTENANCE, "服务端维护中");
		CODE_MAP.put(E_SERVER_INTERNAL_ERROR, "服务器内部错误");
		CODE_MAP.put(E_SYSTEM_ERROR, "服务器数据库错误");
		CODE_MAP.put(E_SERVER_API_ERROR, "服务器内部API请求错误");
		CODE_MAP.put(E_SERVER_REQUESET_FREQUENT, "服务器调用速度过快");
		CODE_MAP.put(E_PASSWORD_TOO_SHORT, "用户名或密码长度不对");
		CODE_MAP.put(E_USERNAME_FORMAT_ERROR, "用户名不合法");
		CODE_MAP.put(E_USERNAME_TOO_LONG, "用户名过长");
		CODE_MAP.put(E_USERNAME_EXISTS, "用户名已存在");
		CODE_MAP.put(E_EMAIL_FORMAT_ERROR, "邮箱格式不合法");
		CODE_MAP.put(E_EMAIL_EXISTS, "邮箱已注册");
		CODE_MAP.put(E_GAME_NOT_ACTIVEABLE, "游戏还未激活(网站功能)");
		CODE_MAP.put(E_ACTIVE_COUNT_TRIGGLE_LIMITS, "激活次数超过限制(网站功能)");
		CODE_MAP.put(E_PASSWORD_RETRIED_TOO_MANY_TIMES, "密码错误次数过多");
		CODE_MAP.put(E_USER_IS_NOT_EXISTS, "不存在此用户");
		CODE_MAP.put(E_PASSWORD_ERROR, "密码错误");
		CODE_MAP.put(E_PASSWORD_IS_LEAKED, "被泄露过的密码");
		CODE_MAP.put(E_INVALD_ACTIVATION, "无效的激活码");
		CODE_MAP.put(E_USED_ACTIVATION, "激活码已被使用");
		CODE_MAP.put(E_ACTIVATION_UNNECESSARY, "该游戏不需要激活");
		CODE_MAP.put(E_FAIL_ACTIVATION, "激活失败，激活码可能已被使用");
		// E_NOT_MATCHED_ACTIVATION shares the same text as
		// E_INVALD_ACTIVATION.
		CODE_MAP.put(E_NOT_MATCHED_ACTIVATION, "无效的激活码");
		CODE_MAP.put(E_TEL_INVALID, "手机号不合法");
		CODE_MAP.put(E_TEL_EXIST, "手机号已存在");
		CODE_MAP.put(E_SEND_CAPATCHA_ERROR, "验证码发送失败");
		CODE_MAP.put(E_ADD_PAY_ORDER_ERROR, "添加订单失败");
		CODE_MAP.put(E_USER_NOT_EXIST, "用户名不存在");
		CODE_MAP.put(E_NICKNAME_OR_PWD_TOO_SHORT, "昵称或者密码过短");
		CODE_MAP.put(E_NICKNAME_TOO_LONG, "昵称过长");
		CODE_MAP.put(E_NICKNAME_EXIST, "昵称已存在");
		CODE_MAP.put(E_PWD_ERROR, "密码错误");

		// Codes -1001 to -1011 get a generic text that includes the number. None of them is put
		// earlier, so no named entry is overwritten.
		CODE_MAP.put(E_INDEX_IS_NOT_EXISTS_ON_DB, "(内部错误), code:-1001");
		CODE_MAP.put(E_INDEX_IS_EXISTS, " (内部错误), code:-1002");
		CODE_MAP.put(E_FILENAME_IS_NOT_EXISTS, "(内部错误), code:-1003");
		CODE_MAP.put(E_MD5_ERROR, "(内部错误), code:-1004");
		CODE_MAP.put(E_FILESIZE_RROR, "(内部错误), code:-1005");
		CODE_MAP.put(E_FONTSIZE_INVALID, "(内部错误), code:-1006");
		CODE_MAP.put(E_MODE_INVALID, "(内部错误), code:-1007");
		CODE_MAP.put(E_CONTENT_HAVE_CONTAIN_UNALLOW_KEYWORDS, "(内部错误), code:-1008");
		CODE_MAP.put(E_YOU_HAVE_BEEN_BANNED, "(内部错误), code:-1009");
		CODE_MAP.put(E_CONTENT_IS_TOO_LONG, "(内部错误), code:-1010");
		CODE_MAP.put(E_PLAYTIME_ERROR, "(内部错误), code:-1011");
		// These are E_RESPONSE_EMPTY and E_JSON_RESOLVE_ERROR. They are shown to the user as a
		// hint to check the network.
		CODE_MAP.put(E_RESPONSE_EMPTY, "请检查网络-10002");
		CODE_MAP.put(E_JSON_RESOLVE_ERROR, "请检查网络-10001");
	}

	public ObraTixExceptionCode(String msg) {
		super(msg);
	}

	public ObraTixExceptionCode(Throwable cause) {
		super(cause);
	}

	/**
	 * No message is passed, so getMessage() returns null for this exception.
	 */
	public ObraTixExceptionCode(int code) {
		this.mCode = code;
	}

	public ObraTixExceptionCode(int code, String msg) {
		super(msg);
		this.mCode = code;
	}

	public ObraTixExceptionCode(int code, String msg, JSONObject json) {
		super(msg);
		this.mCode = code;
		this.newConfig = json;
	}

	/**
	 * A null exception is handled. For an unknown code the concatenation is the whole else-branch:
	 * code 123 with message "x" gives "错误123x", and with no message it gives "错误123null".
	 */
	public static String getErrorMessage(ObraTixExceptionCode e) {
		if (e == null)
			return "空异常";
		if (e.mCode == E_FAIL && e.getMessage() != null)
			return e.getMessage();
		return CODE_MAP.containsKey(e.mCode) ? CODE_MAP.get(e.mCode) : "错误"
				+ e.mCode + e.getMessage();
	}

	/**
	 * An unmapped code is appended to the text, for example 42 gives "未知错误42".
	 */
	public static String getErrorMessage(int code) {
		return CODE_MAP.containsKey(code) ? CODE_MAP.get(code) : "未知错误"
				+ code;
	}

}
