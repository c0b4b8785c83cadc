/*
 * Shows a welcome banner pinned to the top of the window for the stored user, then hands a login
 * result back to whoever launched it and waits on it. onCreate copies the launch extras into
 * CoreModel's static fields, fills in the name and avatar, and starts a FinishThread that calls
 * onBackPressed on the UI thread three seconds later. onBackPressed builds the result JSON and
 * passes it to finishing, which files it in ObraTixHelper.resultMap under callingpid and wakes the
 * thread waiting on the matching lock in lockMap. The change button logs out and opens login or
 * register instead. Once isReturn is set, later back presses deliver nothing.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.R;
import com.obratix.android.utils.ToastUtil;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity{
	
	private Context mContext = WelcomeActivity.this;
	private UserModel mUserModel;
	private Bundle mBundle;
	private TextView mChange;
	private TextView mWelcomeName;
	private ImageView mWelcomeAvatar;
	private Handler mHandler = new WelComeHandler(WelcomeActivity.this);
	private UserParcelable mUser;
	/**
	 * Key into ObraTixHelper.resultMap and lockMap; stays 0 when the extra is absent or the copy
	 * below throws before reaching it.
	 */
	private int callingpid;
	/**
	 * Set by whichever path ends the screen first (finishing or the change button), so the timer's
	 * later onBackPressed call does not report a second result.
	 */
	private boolean isReturn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obratix_activity_welcome);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP;
		getWindow().setAttributes(lp);
		mUserModel = new UserModel(mContext);
		Intent intent = getIntent();
		mBundle = intent.getExtras();
		mChange = (TextView) findViewById(R.id.obratix_id_welcome_change);
		mWelcomeName = (TextView) findViewById(R.id.obratix_id_welcome_name);
		mWelcomeAvatar = (ImageView) findViewById(R.id.obratix_id_welcome_avatar);
		if (mBundle != null) {
			// Only a launch marked "welcome" loads parameters and shows the user; any other launch
			// with extras still gets the change button and the timer.
			if(mBundle.getString("intent").equals("welcome")){
				// An exception here only logs, leaving the CoreModel fields assigned up to that
				// point and callingpid possibly still 0.
				try {
					CoreModel.appId = mBundle.getString("appId");
					CoreModel.channel = mBundle.getString("channel");
					CoreModel.serverId = mBundle.getString("serverId");
					CoreModel.merchantId = mBundle.getString("merchantId");
					CoreModel.key = mBundle.getString("key");
					CoreModel.appKey = mBundle.getString("appKey");
					callingpid = mBundle.getInt("CallingPid");
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				UserParcelable user = mUserModel.getUserinfo();
				boolean res = ObraTixLoader.utils.checkIsLogined(user);
				if (res) {
					// Display name falls back from nickname to username to uid, e.g. nickname "",
					// username "", uid 42 shows "42".
					String uname = user.nickname;
					if (!TextUtils.isEmpty(uname)) {
						mWelcomeName.setText(uname);
					} else {
						uname = user.username;
						if (!TextUtils.isEmpty(uname)) {
							mWelcomeName.setText(uname);
						} else {
							uname = user.uid + "";
							mWelcomeName.setText(uname);
						}
					}
					mUser = mUserModel.getUserinfo();
					String avatar = mUser.avatar.toString();
					doGetAvatar(mWelcomeAvatar, avatar);
				}
			}
			mChange.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Logs out, then opens login or register with the same callingpid so that
					// screen answers the same waiter; isReturn stops the pending timer from also
					// reporting.
					ObraTixLoader.utils.loginout(mContext);
					new ObraTixHelper((Activity) mContext).intentLogReg4Welcome(callingpid);
					isReturn = true;
					finish();
				}
			});
		}
		// Started whether or not extras were present, so the screen always closes itself after
		// about three seconds unless isReturn is already set.
		new FinishThread(WelcomeActivity.this).start();
	}
	
	/**
	 * 做完结果返回
	 */
	protected void finishing(JSONObject resultJson) {
		// A null JSON leaves resultMap untouched; onBackPressed always passes a non-null object,
		// empty when nobody is logged in.
		if (resultJson != null) {
    		ObraTixHelper.resultMap.put(callingpid, resultJson.toString());
        }
		// If no lock is registered for callingpid, synchronized on null throws
		// NullPointerException, which the catch below swallows before the activity still finishes.
		Integer lock = ObraTixHelper.lockMap.get(callingpid);
		try{
			// notifyAll must be called while holding the lock's monitor, which is why it sits
			// inside synchronized.
			synchronized (lock){
				lock.notifyAll();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		isReturn = true;
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Drops any pending messages and callbacks so none run against the destroyed activity.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Fetches the bitmap off the main thread through authApi, then sets it on the UI thread; on
	 * failure the exception is only logged and the view keeps its current image.
	 */
	private void doGetAvatar(View view, String url) {
		AsyncTask<View, String, Bitmap> getAvatarTask = new AsyncTask<View, String, Bitmap>() {
			private ImageView mImageView;

			@Override
			protected Bitmap doInBackground(View... args) {
				mImageView = (ImageView) args[0];
				Bitmap rsp = null;
				try {
					rsp = ObraTixLoader.authApi.callGetBitMap4Url(mContext, url);
				} catch (ObraTixExceptionCode e) {
					final int iCode = e.mCode;
					String msg = e.getMessage();
					if (e.mCode != ObraTixExceptionCode.E_FAIL) {
						msg = ObraTixExceptionCode.getErrorMessage(iCode);
					}
					LogUtils.printExceptionStackTrace(e);
				}
				return rsp;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				if (values != null) {
					ToastUtil.showCustomToastLong(mContext, values[0]);
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// The view is captured in doInBackground; a null bitmap from a failed fetch leaves
				// the view unchanged.
				if (mImageView != null && result != null) {
						mImageView.setImageBitmap(result);
				}
			}
		};
		getAvatarTask.execute(view);
    }
	
	@Override
	public void onBackPressed() {
		// Runs both on a real back press and from FinishThread; result is "1" with tokens only
		// when logged in. Example: nickname "", username "alice", uid 7 gives nickname "7",
		// username "alice"; nickname "Bob", username "" gives both "Bob".
		if(!isReturn){
			boolean userRes = ObraTixLoader.utils.checkIsLogined(mContext);
	    	JSONObject resultJSon = new JSONObject();
	    	if (userRes) {
	    		mUser = mUserModel.getUserinfo();
				String result = "1";
	    		String uid = String.valueOf(mUser.uid);
				String nickname = uid;
				if (!TextUtils.isEmpty(mUser.nickname)) {
		    		nickname = mUser.nickname;
				}
				String uname = nickname;
				if (!TextUtils.isEmpty(mUser.username)) {
		    		uname = mUser.username;
				}
				try {
					resultJSon.put("result", result);
					resultJSon.put("uid", uid);
					resultJSon.put("username", uname);
					resultJSon.put("nickname", nickname);
					resultJSon.put("access_token", mUser.access_token);
					resultJSon.put("expire_times", mUser.expire_in);
					resultJSon.put("refresh_token", mUser.refresh_token);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    	// When not logged in this passes an empty JSON object, so the waiter still receives
	    	// "{}".
	    	finishing(resultJSon);
		}
	}
	
	/**
	 * Sleeps 3000 ms on its own thread, then posts onBackPressed to the UI thread; an interrupt
	 * during the sleep skips the auto-close.
	 */
	static class FinishThread extends Thread {
		private Activity mActivity;

		public FinishThread(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void run() {
			try {
				sleep(3000);
				if (mActivity != null) {
					// back runs on the UI thread, where the player's own back and isReturn are
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.onBackPressed();
						}
					});
				}
			} catch (InterruptedException e) {
				LogUtils.printExceptionStackTrace(e);
			}
		}
	}
	
	/**
	 * Hands messages to default Handler processing only while it holds an activity reference.
	 */
	static class WelComeHandler extends Handler {
		private WelcomeActivity mActivity;
		
		public WelComeHandler(Activity activity) {
			mActivity = (WelcomeActivity) activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (mActivity != null) {
				super.handleMessage(msg);
			}
		}
	}
}
