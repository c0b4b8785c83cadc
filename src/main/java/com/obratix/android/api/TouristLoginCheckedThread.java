package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * After a tourist entered from the cache (the server was not reached), asks the server for the
 * tourist every SLEEP_TIME until dismissed, and keeps what it answers. An interrupt wakes it for an
 * early check.
 */
public class TouristLoginCheckedThread extends CheckedThread {

	public TouristLoginCheckedThread(Context context, TouristUserParceable user) {
		super(context, user);
	}

	@Override
	public void run() {
		while (isLoop) {
			try {
				sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				LogUtils.d("TouristLoginCheckedThread woken");
			}
			if (!isLoop) {
				break;
			}
			try {
				ObraTixAuth auth;
				if (ObraTixLoader.utils.checkIsTouristReToken(mTouristUser)) {
					auth = ObraTixLoader.authApi.callGetMyInfo(mContext, mTouristUser.access_token);
				} else {
					auth = ObraTixLoader.authApi.callRefreshToken(mContext, mTouristUser.access_token);
					auth.mergeMyInfo(ObraTixLoader.authApi.callGetMyInfo(mContext, auth.mAccessKey));
					mTouristUser.access_token = auth.mAccessKey;
					mTouristUser.refresh_token = auth.mAccessKey;
					mTouristUser.expire_in = Long.valueOf(auth.mExpires);
				}
				saveTouristinfo(mTouristUser, auth);
			} catch (ObraTixExceptionCode | HttpException | IOException e) {
				LogUtils.printExceptionStackTrace(e);
			}
		}
	}
}
