/*
 * Declares the account operations: reading the logged-in user, login checks for accounts and
 * tourists, logout, tourist login, a network check, and boolean validators for raw input strings.
 */
package com.obratix.android.dynamic;

import android.content.Context;

import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserParcelable;

public interface IUtils {
	/**
	 * 返回已登录的用户信息。
	 */
	UserParcelable getUserParcelable(Context mContext);

	/**
	 * 判断当前用户是否已登录平台。
	 */
	boolean checkIsLogined(Context mContext);

	/**
	 * 判断当前用户是否已登录平台。
	 */
	boolean checkIsLogined(UserParcelable mUser);

	/**
	 * 如果已登录，则注销已登录用户
	 */
	void loginout(Context mContext);

	/**
	 * Each validator takes one raw input string and returns only a boolean, with no reason for a
	 * rejection.
	 */
	boolean checkCaptcha(String captcha);

	boolean checkAccount4Bili(String account);

	boolean checkPassword(String password);

	boolean checkPhone(String phoneNum);

	boolean checkEmail(String email);

	boolean checkAccountQQ(String account);

	/**
	 * Both tourist checks come as overload pairs, taking either the tourist record itself or a
	 * Context.
	 */
	boolean checkIsTouristReToken(TouristUserParceable touristUser);

	boolean checkIsTouristReToken(Context mContext);

	boolean checkIsTouristLogined(Context mContext);

	boolean checkIsTouristLogined(TouristUserParceable mUser);

	boolean isConnectingToInternet(Context mContext);

	void loginTourist(Context mContext);

	void loginoutTourist(Context mContext);

	void loginoutUser(Context mContext);

}
