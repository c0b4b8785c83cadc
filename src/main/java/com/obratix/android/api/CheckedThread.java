package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.model.TouristUserModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserinfoCacheModel;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Base for background check loops. SLEEP_TIME is 60 * 1000 ms, one minute, and the loop is meant
 * to run while isLoop stays true.
 */
public abstract class CheckedThread extends Thread {

	public final long SLEEP_TIME = 60 * 1000;
	protected Context mContext;
	protected CollectApi collectApi;
	protected UserModel model;
	public volatile boolean isLoop = true;
	protected UserParcelable mUser;
	protected UserinfoCacheModel mUserinfoCacheModel;
	protected TouristUserModel mTouristUserModel;
	protected TouristUserParceable mTouristUser;
	protected String check = "1";

	/**
	 * Only the account models are set here. The tourist fields stay null, so the tourist save
	 * method cannot be used on an instance built this way.
	 */
	public CheckedThread(Context context,
			UserParcelable userParcelable) {
		this.mContext = context;
		mUser = userParcelable.clone();
		model = new UserModel(context);
		mUserinfoCacheModel = new UserinfoCacheModel(context);
	}

	/**
	 * Only the tourist model is set here. model and mUserinfoCacheModel stay null, so the account
	 * save methods cannot be used.
	 */
	public CheckedThread(Context context, TouristUserParceable user) {
		this.mContext = context;
		mTouristUser = user.clone();
		mTouristUserModel = new TouristUserModel(context);
	}

	/**
	 * Tokens and expiry are always copied. Name and avatars change only when auth is non-null, and
	 * they are written both as separate keys and in the stored record.
	 */
	protected void saveTouristinfo(TouristUserParceable user,
			ObraTixAuth auth) {

		TouristUserParceable tuser = mTouristUserModel.getTouristUserinfo();
		tuser.access_token = user.access_token;
		tuser.refresh_token = user.refresh_token;

		tuser.expire_in = user.expire_in;
		tuser.last_login_time = System.currentTimeMillis();
		tuser.is_login = true;
		if (auth != null) {
			mTouristUserModel.put("nickname", auth.mUName);
			mTouristUserModel.put("avatar", auth.mAvatar);
			mTouristUserModel.put("s_avatar", auth.mBig_Avatar);
			tuser.nickname = auth.mUName;
			tuser.avatar = auth.mAvatar;
			tuser.s_avatar = auth.mBig_Avatar;
		}
		mTouristUserModel.putTouristUserinfo(tuser);

	}

	/**
	 * Writes only when the stored uid still equals mUser.uid, so a different account stored in the
	 * meantime is left alone.
	 */
	protected void saveUserInfoWithUser(UserParcelable user,
			ObraTixAuth auth) {

		UserParcelable userParcelable = model.getUserinfo();
		if (userParcelable.uid == mUser.uid) {
			userParcelable.access_token = user.access_token;
			userParcelable.refresh_token = user.access_token;
			userParcelable.expire_in = user.expire_in;
			userParcelable.last_login_time = System.currentTimeMillis();
			if (auth != null) {
				userParcelable.nickname = auth.mUName;
				userParcelable.avatar = auth.mAvatar;
				userParcelable.s_avatar = auth.mBig_Avatar;
			}

			model.putUserinfo(userParcelable);
			

		}
	}

	/**
	 * mBiliAuth must be non-null. Nickname is replaced only when non-null, but the avatars are
	 * overwritten even with null.
	 */
	public void saveUserInfo(UserParcelable user,
			ObraTixAuth mBiliAuth) {
		UserParcelable userParcelable = model.getUserinfo();
		if (userParcelable.uid == mUser.uid) {
			userParcelable.uid = user.uid;
			if (user.username != null) {
				userParcelable.username = user.username;
			}
			if (mBiliAuth.mUName != null) {

				userParcelable.nickname = mBiliAuth.mUName;
			}
			userParcelable.access_token = mBiliAuth.mAccessKey;
			userParcelable.refresh_token = mBiliAuth.mAccessKey;

			userParcelable.expire_in = Long.valueOf(mBiliAuth.mExpires);

			userParcelable.avatar = mBiliAuth.mAvatar;
			userParcelable.s_avatar = mBiliAuth.mBig_Avatar;
			userParcelable.last_login_time = System.currentTimeMillis();
		
			model.putUserinfo(userParcelable);
		}
	}

	/**
	 * Every SLEEP_TIME until dismissed, asks the server and keeps what it answers (check). An
	 * interrupt wakes it for an early check.
	 */
	@Override
	public void run() {
		while (isLoop) {
			try {
				sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				LogUtils.d(getClass().getSimpleName() + " woken");
			}
			if (!isLoop) {
				break;
			}
			try {
				check();
			} catch (ObraTixExceptionCode | HttpException | IOException e) {
				LogUtils.printExceptionStackTrace(e);
			}
		}
	}

	protected abstract void check() throws ObraTixExceptionCode, HttpException, IOException;

	/**
	 * This only clears isLoop, and only while the thread is alive. The loop must check the flag
	 * itself to stop.
	 */
	public void dismiss() {
		if (isAlive()) {
			isLoop = false;
		}
	}

}
