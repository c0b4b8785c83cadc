package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * After a login from the cache (the server was not reached), asks the server for the account every
 * SLEEP_TIME until dismissed, and keeps what it answers. An interrupt wakes it for an early check.
 */
public class OneLoginCheckedThread extends CheckedThread {

	public OneLoginCheckedThread(Context context, UserParcelable userParcelable) {
		super(context, userParcelable);
	}

	@Override
	public void run() {
		while (isLoop) {
			try {
				sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				LogUtils.d("OneLoginCheckedThread woken");
			}
			if (!isLoop) {
				break;
			}
			try {
				ObraTixAuth auth;
				if (ObraTixLoader.utils.checkIsLogined(mUser)) {
					auth = ObraTixLoader.authApi.callGetMyInfo(mContext, mUser.access_token);
				} else {
					auth = ObraTixLoader.authApi.callRefreshToken(mContext, mUser.access_token);
					auth.mergeMyInfo(ObraTixLoader.authApi.callGetMyInfo(mContext, auth.mAccessKey));
					mUser.access_token = auth.mAccessKey;
					mUser.expire_in = Long.valueOf(auth.mExpires);
				}
				saveUserInfoWithUser(mUser, auth);
			} catch (ObraTixExceptionCode | HttpException | IOException e) {
				LogUtils.printExceptionStackTrace(e);
			}
		}
	}
}
