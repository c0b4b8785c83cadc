/*
 * Opens the SDK's screens with a Bundle holding the CoreModel settings and a pid. For register,
 * notice, logout, login check, user info and exit, it then blocks the calling thread until that
 * pid's lock is notified. Each blocking call sets mIsRuning and stores an Integer lock per pid in
 * the static lockMap. It then launches the activity through startActivity, waits on the lock,
 * removes it, and returns resultMap's entry for the pid as text. The intent* methods only open a
 * screen with a pid they are given and return at once. Every call on one helper shares a single
 * Bundle, and PayHelper also uses the two static maps.
 */
package com.obratix.android.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.activity.ExitActivity;
import com.obratix.android.activity.LoadingActivity;
import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.activity.PointActivity;
import com.obratix.android.activity.TouristActivity;
import com.obratix.android.activity.WelcomeActivity;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.model.CoreModel;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;

/**
 * Silences the lint advice to use SparseArray for the Integer-keyed maps below; they stay
 * HashMaps.
 */
@SuppressLint("UseSparseArrays")
public class ObraTixHelper {
	/**
	 * Set while a blocking call waits, so a second blocking call on the same helper returns "have
	 * runing" without opening another screen; doGetConfig and the intent* methods ignore it.
	 */
	private boolean mIsRuning = false;

	/**
	 * Maps a pid to the Integer object that waiters lock and wait on, so whoever wakes them must
	 * synchronize on and notify that same instance from lockMap.get(pid).
	 */
	public static HashMap<Integer, Integer> lockMap = new HashMap<Integer, Integer>();
	/**
	 * Per-pid result read after the wait ends; this class only reads it, and a missing entry
	 * becomes "".
	 */
	public static HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
	/**
	 * Created on first use and then reused by every call, so keys persist between calls: after
	 * doLogout puts "action", a later doLogin still sends that "action" beside its own "intent".
	 */
	private Bundle bundle = null;
	private Activity mContext;

	public ObraTixHelper(Activity mContext) {
		this.mContext = mContext;
	}

	/**
	 * Runs callGetConfig on an AsyncTask background thread and returns at once; errors are only
	 * printed, and the caller gets no result or completion signal.
	 */
	public void doGetConfig() {
		AsyncTask<String, String, String> async = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					ObraTixLoader.authApi.callGetConfig(mContext);
				} catch (ObraTixExceptionCode e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		// The "" argument is ignored, because doInBackground never reads params.
		async.execute("");
	}

	/**
	 * Opens Login_RegActivity with intent "register" and blocks. It returns the stored result
	 * text, "" if none was stored, "have runing" if a call is already active, or
	 * "localInterruptedException" if interrupted.
	 */
	public String doReg() {
		if (mIsRuning) {
			return "have runing";
		}
		mIsRuning = true;
		// Binder.getCallingPid returns the pid of the process sending the current Binder
		// transaction, or this process's own pid outside one; it keys both maps.
		int pid = Binder.getCallingPid();
		// An existing entry is kept, so every waiter for one pid shares the same lock object.
		if (!lockMap.containsKey(pid)) {
			lockMap.put(pid, pid);
		}

		if (bundle == null) {
			bundle = new Bundle();
		}

		try {
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", pid);
			bundle.putString("intent", "register");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		// The launch happens before the wait, so the opened screen must finish its work and notify
		// after this thread starts waiting.
		startActivity(mContext, Login_RegActivity.class, pid, bundle);
		try {
			// wait() needs the monitor of the object it is called on, hence synchronizing on the
			// map value. The entry is removed while that monitor is still held, so the next call
			// for this pid inserts a new one.
			synchronized (lockMap.get(pid)) {
				lockMap.get(pid).wait();
				lockMap.remove(pid);
			}
			// Read after the wait returns; a null entry gives "" and a stored value is returned
			// through its toString.
			Object result = resultMap.get(pid);
			if (result == null) {
				mIsRuning = false;
				return "";
			} else {
				mIsRuning = false;
				return result.toString();
			}
		} catch (InterruptedException e1) {
			LogUtils.printExceptionStackTrace(e1);
			mIsRuning = false;
			return "localInterruptedException";
		}
	}

	/**
	 * Same blocking pattern as doReg, but it opens NoticeActivity with intent "notice";
	 * intentLogReg4Notice opens the login screen for a given pid.
	 */
	public String doLogin() {
		if (mIsRuning) {
			return "have runing";
		}
		mIsRuning = true;
		int pid = Binder.getCallingPid();
		if (!lockMap.containsKey(pid)) {
			lockMap.put(pid, pid);
		}

		if (bundle == null) {
			bundle = new Bundle();
		}

		try {
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", pid);
			bundle.putString("intent", "notice");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		startActivity(mContext, NoticeActivity.class, pid, bundle);
		try {
			synchronized (lockMap.get(pid)) {
				lockMap.get(pid).wait();
				lockMap.remove(pid);
			}
			Object result = resultMap.get(pid);
			if (result == null) {
				mIsRuning = false;
				return "";
			} else {
				mIsRuning = false;
				return result.toString();
			}
		} catch (InterruptedException e1) {
			LogUtils.printExceptionStackTrace(e1);
			mIsRuning = false;
			return "localInterruptedException";
		}
	}

	/**
	 * Same blocking pattern, but it opens LoadingActivity and marks the request with action
	 * "obratix_logout" rather than an "intent" value.
	 */
	public String doLogout() {
		if (mIsRuning) {
			return "have runing";
		}
		mIsRuning = true;
		int pid = Binder.getCallingPid();
		if (!lockMap.containsKey(pid)) {
			lockMap.put(pid, pid);
		}
		if (bundle == null) {
			bundle = new Bundle();
		}

		try {
			bundle.putString("action", "obratix_logout");
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", pid);
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		startActivity(mContext, LoadingActivity.class, pid, bundle);
		try {
			synchronized (lockMap.get(pid)) {
				lockMap.get(pid).wait();
				lockMap.remove(pid);
			}
			Object result = resultMap.get(pid);
			if (result == null) {
				mIsRuning = false;
				return "";
			} else {
				mIsRuning = false;
				return result.toString();
			}
		} catch (InterruptedException e1) {
			LogUtils.printExceptionStackTrace(e1);
			mIsRuning = false;
			return "localInterruptedException";
		}
	}

	/**
	 * Same blocking pattern, opening LoadingActivity with action "checklogin".
	 */
	public String doCheck() {
		if (mIsRuning) {
			return "have runing";
		}

		mIsRuning = true;
		int pid = Binder.getCallingPid();
		if (!lockMap.containsKey(pid)) {
			lockMap.put(pid, pid);
		}

		if (bundle == null) {
			bundle = new Bundle();
		}

		try {
			bundle.putInt("CallingPid", pid);
			bundle.putString("action", "checklogin");
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("appKey", CoreModel.appKey);
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		// 开始检查登录状态
		startActivity(mContext, LoadingActivity.class, pid, bundle);
		try {
			// Fetching the lock once means synchronized and wait act on one object, even if the
			// map entry changes in between.
			Integer lock = lockMap.get(pid);
			synchronized (lock) {
				lock.wait();
				lockMap.remove(pid);
			}
			Object result = resultMap.get(pid);
			if (result == null) {
				mIsRuning = false;
				return "";
			} else {
				mIsRuning = false;
				return result.toString();
			}
		} catch (InterruptedException e1) {
			LogUtils.printExceptionStackTrace(e1);
			mIsRuning = false;
			return "localInterruptedException";
		}
	}

	/**
	 * Same blocking pattern, opening LoadingActivity with action "getuserinfo"; the result text is
	 * whatever resultMap holds for the pid.
	 */
	public String geyUserInfo() {
		if (mIsRuning) {
			return "have runing";
		}
		mIsRuning = true;
		int pid = Binder.getCallingPid();
		if (!lockMap.containsKey(pid)) {
			lockMap.put(pid, pid);
		}

		if (bundle == null) {
			bundle = new Bundle();
		}

		try {
			bundle.putInt("CallingPid", pid);
			bundle.putString("action", "getuserinfo");
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("appKey", CoreModel.appKey);
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		startActivity(mContext, LoadingActivity.class, pid, bundle);
		try {
			synchronized (lockMap.get(pid)) {
				lockMap.get(pid).wait();
				lockMap.remove(pid);
			}
			Object result = resultMap.get(pid);
			if (result == null) {
				mIsRuning = false;
				return "";
			} else {
				mIsRuning = false;
				return result.toString();
			}
		} catch (InterruptedException e1) {
			LogUtils.printExceptionStackTrace(e1);
			mIsRuning = false;
			return "localInterruptedException";
		}
	}

	/**
	 * Puts only the pid and intent "gameout", so any CoreModel settings ExitActivity sees come
	 * from earlier calls on this reused bundle.
	 */
	public String doGameout() {
		if (mIsRuning) {
			return "have runing";
		}
		mIsRuning = true;
		int pid = Binder.getCallingPid();
		if (!lockMap.containsKey(pid)) {
			lockMap.put(pid, pid);
		}

		if (bundle == null) {
			bundle = new Bundle();
		}

		try {
			bundle.putInt("CallingPid", pid);
			bundle.putString("intent", "gameout");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		startActivity(mContext, ExitActivity.class, pid, bundle);
		try {
			synchronized (lockMap.get(pid)) {
				lockMap.get(pid).wait();
				lockMap.remove(pid);
			}
			Object result = resultMap.get(pid);
			if (result == null) {
				mIsRuning = false;
				return "";
			} else {
				mIsRuning = false;
				return result.toString();
			}
		} catch (InterruptedException e1) {
			LogUtils.printExceptionStackTrace(e1);
			mIsRuning = false;
			return "localInterruptedException";
		}
	}

	/**
	 * Static so PayHelper can launch through it too. A null bundle is replaced with an empty one,
	 * and "CallingPid" is written again, overwriting any value the caller set.
	 */
	public static void startActivity(Context packageContext, Class<?> cls,
			int pid, Bundle bundle) {
		Intent intent = new Intent(packageContext, cls);
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt("CallingPid", pid);
		intent.putExtras(bundle);
		packageContext.startActivity(intent);
	}

	/**
	 * 从公告页面跳转到登录页面
	 */
	public void intentLogReg4Notice(int callingpid) {
		// This method and the intent* methods below neither block nor touch mIsRuning or lockMap.
		// They put the pid they are given under "CallingPid" rather than reading
		// Binder.getCallingPid.
		if (bundle == null) {
			bundle = new Bundle();
		}
		try {
			bundle.putString("appId", CoreModel.appId);
			// Channel is stored with putSerializable here, but the value is still the same String
			// object that the other methods store with putString.
			bundle.putSerializable("channel", CoreModel.channel);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", callingpid);
			bundle.putString("intent", "login");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 页面跳转到游客登入页面
	 */
	public void intentTorist4LogReg(int callingpid) {
		// Opens TouristActivity with intent "tourist", using the same settings as the login jumps.
		if (bundle == null) {
			bundle = new Bundle();
		}
		try {
			bundle.putString("appId", CoreModel.appId);
			bundle.putSerializable("channel", CoreModel.channel);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", callingpid);
			bundle.putString("intent", "tourist");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		Intent intent = new Intent(mContext, TouristActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 页面从游客页面跳转到登录页
	 */
	public void intentLogReg4Torist(int callingpid) {
		// Same extras as intentLogReg4Notice with intent "login", except that channel is stored
		// with putString.
		if (bundle == null) {
			bundle = new Bundle();
		}
		try {
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", callingpid);
			bundle.putString("intent", "login");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 绑定成功后页面跳转到账号登录
	 */
	public void intentLogReg4BindSuccess(int callingpid, String username,
			String pwd) {
		// Intent "tourist_bind" opens Login_RegActivity with the bound username and password as
		// extras, beside the usual settings and pid.
		if (bundle == null) {
			bundle = new Bundle();
		}
		try {
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", callingpid);
			bundle.putString("intent", "tourist_bind");
			bundle.putString("username", username);
			bundle.putString("password", pwd);
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 从登录页面跳转欢迎页面
	 */
	public void intentWelcome4LogReg(int callingpid) {
		// Opens WelcomeActivity with intent "welcome"; the caller supplies the pid to forward.
		if (bundle == null) {
			bundle = new Bundle();
		}
		try {
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", callingpid);
			bundle.putString("intent", "welcome");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		Intent intent = new Intent(mContext, WelcomeActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 从欢迎界面重新登录
	 */
	public void intentLogReg4Welcome(int callingpid) {
		// Sends the same "login" extras as the other login jumps, so Login_RegActivity cannot tell
		// this jump from the others by these keys.
		if (bundle == null) {
			bundle = new Bundle();
		}
		try {
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", callingpid);
			bundle.putString("intent", "login");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * Opens PointActivity with intent "point" and the usual settings, for the pid given.
	 */
	public void intentPoint4LogReg(int callingpid) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		try {
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putInt("CallingPid", callingpid);
			bundle.putString("intent", "point");
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		Intent intent = new Intent(mContext, PointActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

}
