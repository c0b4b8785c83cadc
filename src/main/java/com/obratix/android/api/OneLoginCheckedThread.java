/*
 * Confirms a login restored without the server. When utils.checkIsLogined accepts mUser, it only
 * fetches the account with the current token. Otherwise it refreshes the token first, merges in
 * the info fetched with the new key, and writes that key and the expiry into mUser.
 * saveUserInfoWithUser then stores mUser together with the answer.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.model.UserParcelable;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * After a login from the cache (the server was not reached), asks the server
 * for the account and keeps what it answers; CheckedThread runs the loop.
 */
public class OneLoginCheckedThread extends CheckedThread {

	public OneLoginCheckedThread(Context context, UserParcelable userParcelable) {
		super(context, userParcelable);
	}

	@Override
	protected void check() throws ObraTixExceptionCode, HttpException, IOException {
		ObraTixAuth auth;
		if (ObraTixLoader.utils.checkIsLogined(mUser)) {
			auth = ObraTixLoader.authApi.callGetMyInfo(mContext, mUser.access_token);
		} else {
			auth = ObraTixLoader.authApi.callRefreshToken(mContext, mUser.access_token);
			auth.mergeMyInfo(ObraTixLoader.authApi.callGetMyInfo(mContext, auth.mAccessKey));
			// mUser changes only after both calls have returned, so an exception from either one
			// leaves its token and expiry as they were.
			mUser.access_token = auth.mAccessKey;
			mUser.expire_in = Long.valueOf(auth.mExpires);
		}
		saveUserInfoWithUser(mUser, auth);
	}
}
