/*
 * Does the same for a tourist. When utils.checkIsTouristReToken accepts mTouristUser, it fetches
 * the info with the current token. Otherwise it refreshes the token, merges in the info fetched
 * with the new key, and copies the new key and the expiry into mTouristUser. saveTouristinfo then
 * stores the tourist with the answer.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.model.TouristUserParceable;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * After a tourist entered from the cache (the server was not reached), asks the server for the
 * tourist and keeps what it answers; CheckedThread runs the loop.
 */
public class TouristLoginCheckedThread extends CheckedThread {

	public TouristLoginCheckedThread(Context context, TouristUserParceable user) {
		super(context, user);
	}

	@Override
	protected void check() throws ObraTixExceptionCode, HttpException, IOException {
		ObraTixAuth auth;
		if (ObraTixLoader.utils.checkIsTouristReToken(mTouristUser)) {
			auth = ObraTixLoader.authApi.callGetMyInfo(mContext, mTouristUser.access_token);
		} else {
			auth = ObraTixLoader.authApi.callRefreshToken(mContext, mTouristUser.access_token);
			auth.mergeMyInfo(ObraTixLoader.authApi.callGetMyInfo(mContext, auth.mAccessKey));
			// The tourist's fields are written only after both server calls have succeeded; a
			// thrown exception leaves them untouched.
			mTouristUser.access_token = auth.mAccessKey;
			mTouristUser.refresh_token = auth.mAccessKey;
			mTouristUser.expire_in = Long.valueOf(auth.mExpires);
		}
		saveTouristinfo(mTouristUser, auth);
	}
}
