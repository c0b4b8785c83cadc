/*
 * Headless activity that answers one request from a caller and closes at once. The "action" extra
 * selects checklogin (the default when missing or empty), obratix_logout or getuserinfo, and each
 * builds a JSON string through ObraTixLoader.utils and the user models. The string is stored in
 * ObraTixHelper.resultMap under the CallingPid extra, then finishing wakes the thread waiting on
 * that pid's lock. Any other action returns the preset not-logged-in JSON with error_code 3001.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.R;

import org.json.JSONObject;

public class LoadingActivity extends Activity{
	
	private UserModel model;
	private int callingpid;
	private Context mContext = this;
	private Bundle bundle;
	private TouristUserModel mTouristUserModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.obratix_activity_loading);
		mTouristUserModel = new TouristUserModel(mContext);
		bundle = getIntent().getExtras();
		// The intent must carry extras; CallingPid defaults to 0 when absent.
		callingpid = bundle.getInt("CallingPid", 0);
		String action = bundle.getString("action");
		if ((action == null) || (action.equals(""))) {
			action = "checklogin";
		}
		mContext = this;
		// Removing the old entry first means a waiter never reads a result left by an earlier call
		// for the same pid.
		ObraTixHelper.resultMap.remove(this.callingpid);
		// The not-logged-in JSON with code 3001 is prepared as the fallback and is used unchanged
		// when the action matches none of the three branches.
		JSONObject resultJson = null;
		try {
			resultJson = new JSONObject();
			resultJson.put("result", -1);
			resultJson.put("error_msg", "用户未登录或登录已超时");
			resultJson.put("error_code", 3001);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		String result = resultJson.toString();
		// Every checklogin answer has result 1. logined is "true" when either the account check or
		// the tourist check passes, so a tourist session reports the same as a full login. If
		// either check throws, logined is "false".
		if (action.equalsIgnoreCase("checklogin")) {
			try {
				resultJson = new JSONObject();
				boolean res = ObraTixLoader.utils.checkIsLogined(mContext);
				boolean resTourist = ObraTixLoader.utils.checkIsTouristLogined(mContext);
				LogUtils.d("resTourist", resTourist + "");
				if(res){
					resultJson.put("result", 1);
					resultJson.put("logined", String.valueOf(res));
				}else if(resTourist){
					resultJson.put("result", 1);
					resultJson.put("logined", String.valueOf(resTourist));
				}else{
					resultJson.put("result", 1);
					resultJson.put("logined", String.valueOf(false));
				}
				result = resultJson.toString();
			} catch (Exception e) {
				try {
					resultJson = new JSONObject();
					resultJson.put("result", 1);
					resultJson.put("logined", "false");
				} catch (Exception e1) {
					LogUtils.printExceptionStackTrace(e1);
				}
				result = resultJson.toString();
			}
		} else if (action.equalsIgnoreCase("obratix_logout")) {
			// Logout tries the account session first and then the tourist one, so only one session
			// is logged out per call. Success sets result to the string "1", failure sets the
			// number -1 with code 3003, and with no session the answer carries code 3001.
			JSONObject logoutJson = null;
			boolean res = ObraTixLoader.utils.checkIsLogined(mContext);
			boolean resTourist = ObraTixLoader.utils.checkIsTouristLogined(mContext);
			if(res){
				try {
					ObraTixLoader.utils.loginoutUser(mContext);
					logoutJson = new JSONObject();
					logoutJson.put("result", "1");
					logoutJson.put("tips", "注销成功");
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
					try {
						logoutJson = new JSONObject();
						logoutJson.put("result", -1);
						logoutJson.put("error_msg", "注销失败");
						logoutJson.put("error_code", 3003);
					} catch (Exception e1) {
						LogUtils.printExceptionStackTrace(e1);
					}
				}
			}else if(resTourist){
				try {
					ObraTixLoader.utils.loginoutTourist(mContext);
					logoutJson = new JSONObject();
					logoutJson.put("result", "1");
					logoutJson.put("tips", "注销成功");
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
					try {
						logoutJson = new JSONObject();
						logoutJson.put("result", -1);
						logoutJson.put("error_msg", "注销失败");
						logoutJson.put("error_code", 3003);
					} catch (Exception e1) {
						LogUtils.printExceptionStackTrace(e1);
					}
				}
			}else {
				try {
					logoutJson = new JSONObject();
					logoutJson.put("result", -1);
					logoutJson.put("error_msg", "用户未登录或登录已超时");
					logoutJson.put("error_code", 3001);
				} catch (Exception e1) {
					LogUtils.printExceptionStackTrace(e1);
				}
			}
			result = logoutJson.toString();
		} else if (action.equalsIgnoreCase("getuserinfo")) {
			// Here the tourist session wins over a full login, the reverse of logout's order. uid,
			// username, tokens and times come from the matching parcelable. No session, or any
			// exception, yields error code 3002 rather than checklogin's 3001.
			try {
				TouristUserParceable mTourist = mTouristUserModel.getTouristUserinfo();
				boolean resTourist = ObraTixLoader.utils.checkIsTouristLogined(mTourist);
				boolean res = ObraTixLoader.utils.checkIsLogined(mContext);
				if (resTourist) {
					JSONObject json = new JSONObject();
					json.put("result", "1");
					json.put("uid", mTourist.uid);
					json.put("username", mTourist.nickname);
					json.put("access_token", mTourist.access_token);
					json.put("avatar", mTourist.avatar);
					json.put("s_avatar", mTourist.s_avatar);
					json.put("expire_times", mTourist.expire_in);
					json.put("refresh_token", mTourist.refresh_token);
					json.put("last_login_time", mTourist.last_login_time);
					LogUtils.d("result", result);
					result = json.toString();
				}else if(res){
					UserParcelable mUser = new UserModel(mContext).getUserinfo();
					JSONObject json = new JSONObject();
					json.put("result", "1");
					json.put("uid", mUser.uid);
					json.put("username", mUser.username);
					json.put("access_token", mUser.access_token);
					json.put("avatar", mUser.avatar);
					json.put("s_avatar", mUser.s_avatar);
					json.put("expire_times", mUser.expire_in);
					json.put("refresh_token", mUser.refresh_token);
					json.put("last_login_time", mUser.last_login_time);
					result = json.toString();
				}else {
					JSONObject json = new JSONObject();
					json.put("result", -1);
					json.put("error_msg", "用户未登录或登录已超时");
					json.put("error_code", 3002);
					result = json.toString();
				}
			} catch (Exception e) {
				JSONObject json = new JSONObject();
				try {
					json.put("result", -1);
					json.put("error_msg", "用户未登录或登录已超时");
					json.put("error_code", 3002);
				} catch (Exception e1) {
					LogUtils.printExceptionStackTrace(e1);
				}
				result = json.toString();
			}
		} 

		// The result is stored before finishing because the waiter woken by notifyAll reads
		// resultMap; reversing the order could wake it before its answer exists.
		ObraTixHelper.resultMap.put(this.callingpid, result);
		finishing();
	}
	
	/**
	 * 按下位置落在窗口之外时直接消费该事件，否则交给父类处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isOutOfBounds(this, event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 判断点击的点是否落在窗口之外
	 */
	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
	}

	/**
	 * If lockMap has no entry for callingpid, synchronizing on null throws; the exception is
	 * printed and the activity still finishes with its result already stored.
	 */
	protected void finishing() {
		Integer lock = ObraTixHelper.lockMap.get(this.callingpid);
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
