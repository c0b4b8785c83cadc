/*
 * Declares the account-server operations the SDK uses: captcha and image fetches, config and
 * notice, SMS codes, registration, logins and token upkeep, coupons, orders and zone notification.
 * Account calls return an ObraTixAuth holding the parsed session. In ObraTixAuthApi, the methods
 * that declare network exceptions run through ExecuteThrowException, and the others through
 * Execute.
 */
package com.obratix.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.obratix.android.model.Coupon;
import com.obratix.android.model.Notice;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * The account server's calls (ObraTixLoader.authApi). Each runs off the UI thread. A method that
 * declares HttpException and IOException lets its callers tell a network failure from a refusal.
 */
public interface IBSGameSdkAuthApi {

	/**
	 * In the implementation, fetching the captcha also keeps the session cookie under which the
	 * server checks the captcha text sent later.
	 */
	Bitmap callGetCaptcha(Context context) throws ObraTixExceptionCode;

	/**
	 * url is a full address fetched as given. It is not joined to a base URL and gets no retry on
	 * other URLs.
	 */
	Bitmap callGetBitMap4Url(Context context, String url) throws ObraTixExceptionCode;

	void callGetConfig(Context context) throws ObraTixExceptionCode, HttpException, IOException;

	Notice callGetNotice(Context context) throws ObraTixExceptionCode;

	/** captcha is the image captcha ("" when none is asked for); reset_pwd is "1" for a password reset. */
	void callPhoneCaptcha(Context context, String tel, String country_id, String captcha, String reset_pwd)
			throws ObraTixExceptionCode;

	boolean callResetPwd(Context context, String tel, String country_id, String captcha, String pwd)
			throws ObraTixExceptionCode;

	/** Refreshes AreaDefault.mCountries. */
	void callGetCountry(Context context) throws ObraTixExceptionCode;

	/** Returns the new account's uid. */
	String callPhoneRegister(Context context, String tel, String country_id, String nickname, String captcha,
			String password) throws ObraTixExceptionCode;

	/** Returns the new account's uid. */
	String callRegister(Context context, String username, String captcha, String password)
			throws ObraTixExceptionCode;

	/**
	 * In the implementation, the returned auth also carries the account's name and avatars, read
	 * from the same answer.
	 */
	ObraTixAuth callPhoneLogin(Context context, String username, String password, String captcha)
			throws ObraTixExceptionCode, HttpException, IOException;

	/**
	 * Sends the token together with activation and returns the session parsed from the answer as a
	 * new ObraTixAuth.
	 */
	ObraTixAuth callActivate(Context context, String access_token, String activation) throws ObraTixExceptionCode;

	ObraTixAuth callRefreshToken(Context context, String access_token)
			throws ObraTixExceptionCode, HttpException, IOException;

	/**
	 * In the implementation, the returned auth's token is set to access_key itself.
	 */
	ObraTixAuth callGetMyInfo(Context context, String access_key)
			throws ObraTixExceptionCode, HttpException, IOException;

	/** Returns null when the user has no coupon. */
	Coupon getCoupon(Context context, String uid, String nickname, int type)
			throws ObraTixExceptionCode, HttpException, IOException;

	void verifyCoupon(Context context, String mid, String coupon_no) throws ObraTixExceptionCode;

	ObraTixAuth callTouristLogin(Context context, String captcha) throws ObraTixExceptionCode;

	ObraTixAuth callRenewToken(Context context, String access_token)
			throws ObraTixExceptionCode, HttpException, IOException;

	/**
	 * Returns what parseBooleanResponse reads from the server's answer to the bind request.
	 */
	boolean callTouristBind(Context context, String tel, String country_id, String captcha, String access_key,
			String pwd) throws ObraTixExceptionCode;

	/** Returns {cashier url, order no}. */
	String[] buildOrder(Context context, String access_token, String uid, String mid, String username, String role,
			String out_trade_no, String total_fee, String game_money, String subject, String item_desc,
			String extension_info) throws ObraTixExceptionCode;

	void notifyZone(Context context, String uid, String access_token, String server_id, String server_name,
			String role_id, String role_name) throws ObraTixExceptionCode;
}
