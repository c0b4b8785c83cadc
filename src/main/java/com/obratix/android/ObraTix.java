/*
 * Wraps account, payment and zone-reporting calls behind one lazily created instance that
 * initialize must build before getInstance returns anything but null. Building it loads the native
 * library and loader classes, sets up the shared CoreModel, and fetches config. Most calls start a
 * new background thread, run one helper request, and parse its JSON reply. Result 1 goes to
 * onSuccess, any other result goes to onFailed with the server's error_code and error_msg, and an
 * empty or unparsable reply goes to onError 2001. Listeners are therefore called on worker
 * threads. pay depends on notifyZone having set CoreModel.role first, and offline cases show a
 * dialog posted through mHandler.
 */
package com.obratix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.CollectApiTask;
import com.obratix.android.callbacklistener.AccountCallBackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ExitCallbackListener;
import com.obratix.android.callbacklistener.OrderCallbackListener;
import com.obratix.android.dynamic.IBSGameSdk;
import com.obratix.android.dynamic.IConstant;
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.helper.PayHelper;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.FileUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ObraTix implements IBSGameSdk {

	/**
	 * Holds the single instance; it stays null until initialize runs for the first time.
	 */
	private static ObraTix mInstance = null;
	/**
	 * Activity passed to every helper and used as the owner of the no-network dialog, so it must
	 * still be alive when that dialog is shown.
	 */
	Activity mContext;
	/**
	 * Runs the no-network dialog. When the caller passes null, a new Handler is bound to the
	 * constructing thread, which therefore needs a Looper.
	 */
	private Handler mHandler;
	protected static final Object sLock = new Object();

	/**
	 * Static, so the listener from setAccountListener can be read without an instance; each call
	 * replaces it.
	 */
	public static AccountCallBackListener mAccountCallBack;

	/**
	 * 获取SDK，初始化单例
	 */
	@SuppressLint("NewApi")
	private ObraTix(boolean debug, Activity activity, String merchant_id,
			String app_id, String server_id, String app_key, Handler handler) {
		// Throws UnsatisfiedLinkError if the bsutils library is not packaged, and that aborts
		// initialize before mInstance is assigned.
		System.loadLibrary("bsutils");
		// ObraTixLoader.constant is read only after loadClasses(activity) has run, and
		// CoreModel.init takes its SDK name and version from it.
		ObraTixLoader.loadClasses(activity);
		IConstant constant = ObraTixLoader.constant;
		CoreModel.init(activity, merchant_id, app_id, server_id, app_key,
				constant.getSDK_NAME(), constant.getSDK_Version(),
				constant.isBiliSDK(), constant.getVersion());
		this.mContext = activity;
		// Only mHandler gets the fallback; CollectApiTask.init below receives the caller's handler
		// exactly as given, including null.
		if (handler != null) {
			this.mHandler = handler;
		} else {
			mHandler = new Handler();
		}
		// Connectivity is only logged here and does not stop initialization.
		if (ObraTixLoader.utils.isConnectingToInternet(this.mContext)) {
			// 连接到互联网
			LogUtils.d("已连接到互联网");
		} else {
			LogUtils.d("未连接到互联网");
		}
		// 是否程序运行在debug模式或log模式下
		LogUtils.DEBUG = debug;
		LogUtils.d("debug:" + this + " BSGame");

		// 检查SDK local config
		ObraTixHelper helper = new ObraTixHelper(this.mContext);
		// Called on the constructing thread before CollectApiTask is set up.
		helper.doGetConfig();
		CollectApiTask.init(handler, activity);

	}


	/**
	 * Returns null until initialize has run.
	 */
	public static ObraTix getInstance() {
		return mInstance;
	}
	

	/**
	 * Only the first call builds the instance; later calls return it unchanged and ignore every
	 * argument, including a different activity or debug flag. R.init receives the application
	 * context before the constructor runs.
	 */
	public static ObraTix initialize(boolean debug, Activity activity,
			String merchant_id, String app_id, String server_id,
			String app_key, Handler handler) {
		if (mInstance == null) {
			R.init(activity.getApplicationContext());
			mInstance = new ObraTix(debug, activity, merchant_id,app_id, server_id, app_key, handler);
		}
		return mInstance;
	}


	@Override
	public void register(final CallbackListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Unlike login and logout, this checks connectivity first; when offline, the error
				// reaches the listener only after the user dismisses the dialog.
				if (ObraTixLoader.utils.isConnectingToInternet(mContext)) {
					ObraTixHelper helper = new ObraTixHelper(mContext);
					String mResponse = helper.doReg();
					if (mResponse != null
							&& !mResponse.equalsIgnoreCase("")) {
						try {
							JSONObject json = new JSONObject(mResponse);
							// getInt throws JSONException when result is missing or not numeric,
							// and so does the error_code/error_msg read on the failure branch;
							// both cases end in onError 2001 rather than onFailed.
							int result = json.getInt("result");
							if (1 == result) { // 成功
								Bundle bundle = new Bundle();
								// On success the whole raw reply is handed back as a string under
								// the key result, not split into fields.
								bundle.putString("result", mResponse);
								listener.onSuccess(bundle);
							} else { // 业务错误
								listener.onFailed(new ObraTixError(
										json.getInt("error_code"), json
												.getString("error_msg")));
							}
						} catch (JSONException e) {
							LogUtils.printExceptionStackTrace(e);
							listener.onError(new ObraTixError(
									2001,
									"服务器返回数据异常"));
						}
					} else {
						listener.onError(new ObraTixError(
								2001,
								"服务器返回数据异常"));
					}
				} else {
					showConnectNetwork(listener);
				}
			}
		}.start();
	}

	@Override
	public void login(final CallbackListener listener) {
		new Thread() {
			@Override
			public void run() {
				// There is no connectivity check here, so being offline shows up only through what
				// doLogin returns.
				ObraTixHelper helper = new ObraTixHelper(mContext);
				String mResponse = helper.doLogin();
				if (mResponse != null
						&& !mResponse.equalsIgnoreCase("")) {
					try {
						JSONObject json = new JSONObject(mResponse);
						int result = json.getInt("result");
						if (1 == result) { // 成功
                            Bundle bundle= new Bundle();
                            bundle.putInt("result",1);
							// optString yields an empty string for a missing field, so every key
							// is present in the bundle. For example, a reply without refresh_token
							// still gives refresh_token = "".
							bundle.putString("uid", json.optString("uid"));
							bundle.putString("username",
									json.optString("username"));
							bundle.putString("nickname",
									json.optString("nickname"));
							bundle.putString("access_token",
									json.optString("access_token"));
							bundle.putString("expire_times",
									json.optString("expire_times"));
							bundle.putString("refresh_token",
									json.optString("refresh_token"));
							
							listener.onSuccess(bundle);
						} else { // 业务错误
							listener.onFailed(new ObraTixError(json
									.getInt("error_code"), json
									.getString("error_msg")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onError(new ObraTixError(
								2001,
								"服务器返回数据异常"));
					}
				} else {
					listener.onError(new ObraTixError(
							2001,
							"服务器返回数据异常"));
				}
			}
		}.start();
	}

	@Override
	public void logout(final CallbackListener listener) {
		new Thread() {
			@Override
			public void run() {
				ObraTixHelper helper = new ObraTixHelper(mContext);
				String mResponse = helper.doLogout();
				if (mResponse != null
						&& !mResponse.equalsIgnoreCase("")) {
					try {
						JSONObject json = new JSONObject(mResponse);
						int result = json.getInt("result");
						if (1 == result) { // 成功
                            Bundle bundle= new Bundle();
                            bundle.putInt("result",1);
                            // The tips text is fixed here, not taken from the reply.
                            bundle.putString("tips", "注销成功");
							listener.onSuccess(bundle);
						} else { // 业务错误
							listener.onFailed(new ObraTixError(json
									.getInt("error_code"), json
									.getString("error_msg")));
						}
					} catch (JSONException e) {
						LogUtils.printExceptionStackTrace(e);
						listener.onError(new ObraTixError(
								2001,
								"服务器返回数据异常"));
					}
				} else {
					listener.onError(new ObraTixError(
							2001,
							"服务器返回数据异常"));
				}
			}
		}.start();
	}

	@Override
	public void pay(final int uid, final String username, final String role,
			final String serverId, final int total_fee, final int game_money,
			final String out_trade_no, final String subject, final String body,
			final String extension_info, final OrderCallbackListener listener) {
		// Checked on the caller's thread. If notifyZone has not set a role, onError 8001 fires at
		// once and no thread starts; the role argument itself is not compared with CoreModel.role.
		if(TextUtils.isEmpty(CoreModel.role)){
			listener.onError(out_trade_no, new ObraTixError(8001, "支付前请先调用nofiyZone方法通知区服，并确保与支付参数相符"));
		}else{
			new Thread() {
				@Override
				public void run() {
					LogUtils.d("-------------------->" + uid + " " + username + " " + role);
					if (ObraTixLoader.utils.isConnectingToInternet(mContext)) {
						PayHelper helper = new PayHelper(mContext);
						String mResponse = helper.pay(uid, username, role, serverId,
								total_fee, game_money, out_trade_no, subject,
								body, extension_info);
						if (mResponse != null
								&& !mResponse.equalsIgnoreCase("")) {
							try {
								JSONObject json = new JSONObject(mResponse);
								int result = json.getInt("result");
								if (1 == result) { // 成功

									// getString throws when bs_trade_no is absent, so a reply of
									// {"result":1} with no bs_trade_no ends in onError 2001 even
									// though result was 1.
									String bs_trade_no = json
											.getString("bs_trade_no");
									listener.onSuccess(out_trade_no, bs_trade_no);
								} else { // 业务错误
									listener.onFailed(out_trade_no, new ObraTixError(
											json.getInt("error_code"), json
													.getString("error_msg")));
								}
							} catch (JSONException e) {
								LogUtils.printExceptionStackTrace(e);

								listener.onError(out_trade_no,new ObraTixError(
										2001,
										"服务器返回数据异常"));

							}
						} else {
							listener.onError(out_trade_no,new ObraTixError(
									2001,
									"服务器返回数据异常"));
						}
					} else {
						// Adapts the order listener to the bundle-style dialog callback, prefixing
						// out_trade_no. onSuccess stays empty because the dialog only ever reports
						// errors.
						showConnectNetwork(new CallbackListener() {

							@Override
							public void onSuccess(Bundle bundle) {

							}

							@Override
							public void onFailed(ObraTixError error) {
								listener.onFailed(out_trade_no, error);
							}

							@Override
							public void onError(ObraTixError error) {
								listener.onError(out_trade_no, error);
							}

						});
					}
				}
			}.start();
		}
		
	}

	@Override
	public void isLogin(final CallbackListener listener) {
		new Thread() {
			@Override
			public void run() {
				ObraTixHelper helper = new ObraTixHelper(mContext);
				String mResponse = helper.doCheck();
				if (mResponse != null
						&& !mResponse.equalsIgnoreCase("")) {
					try {
						JSONObject json = new JSONObject(mResponse);
						int result = json.getInt("result");
						if (1 == result) { // 成功
                            Bundle bundle= new Bundle();
                            bundle.putInt("result",1);
							// Unlike the optString reads elsewhere, getBoolean throws when logined
							// is missing, which turns a result-1 reply into onError 2001.
							bundle.putBoolean("logined", json
									.getBoolean("logined"));
							listener.onSuccess(bundle);
						} else { // 业务错误
							listener.onFailed(new ObraTixError(json
									.getInt("error_code"), json
									.getString("error_msg")));
						}
					} catch (JSONException e) {
						LogUtils.printExceptionStackTrace(e);
						listener.onError(new ObraTixError(
								2001,
								"服务器返回数据异常"));
					}
				} else {
					listener.onError(new ObraTixError(
							2001,
							"服务器返回数据异常"));
				}
			}
		}.start();
	}

	@Override
	public void getUserInfo(final CallbackListener listener) {
		new Thread() {
			@Override
			public void run() {
				ObraTixHelper helper = new ObraTixHelper(mContext);
				// Same result handling as login, with last-login and avatar fields added, each
				// defaulting to an empty string.
				String mResponse = helper.geyUserInfo();
				if (mResponse != null
						&& !mResponse.equalsIgnoreCase("")) {
					try {
						JSONObject json = new JSONObject(mResponse);
						int result = json.getInt("result");
						if (1 == result) { // 成功
                            Bundle bundle= new Bundle();
                            bundle.putInt("result",1);
							bundle.putString("uid", json.optString("uid"));
							bundle.putString("username",
									json.optString("username"));
							bundle.putString("access_token",
									json.optString("access_token"));
							bundle.putString("expire_times",
									json.optString("expire_times"));
							bundle.putString("refresh_token",
									json.optString("refresh_token"));
							bundle.putString("last_login_time",
									json.optString("last_login_time"));
							bundle.putString("s_avatar", json.optString("s_avatar"));
							bundle.putString("avatar", json.optString("avatar"));
							
							listener.onSuccess(bundle);
						} else { // 业务错误
							listener.onFailed(new ObraTixError(json
									.getInt("error_code"), json
									.getString("error_msg")));
						}
					} catch (JSONException e) {
						LogUtils.printExceptionStackTrace(e);
						listener.onError(new ObraTixError(
								2001,
								"服务器返回数据异常"));
					}
				} else {
					listener.onError(new ObraTixError(
							2001,
							"服务器返回数据异常"));
				}
			}
		}.start();
	}

	/**
	 * notifyZone(服务器方法)
	 * 
	 * @param server_id
	 *            区服ID
	 * @param server_name
	 *            区服名称
	 * @param role_id
	 *            游戏角色ID
	 * @param role_name
	 *            游戏角色名称
	 */
	public void notifyZone(final String server_id, final String server_name,
			final String role_id, final String role_name) {
		// These fields are set synchronously before the thread starts, so a pay call made right
		// after notifyZone already passes the role check while the report is still in flight.
		CoreModel.serverId = server_id;
		CoreModel.serverName = server_name;
		CoreModel.role = role_name;
		CoreModel.role_id = role_id;
		new Thread() {
			@Override
			public void run() {
				try {
					// Both checks run; a normal login wins over a tourist login. If neither is
					// logged in, nothing is sent and the caller gets no signal.
					boolean resTourist = ObraTixLoader.utils.checkIsTouristLogined(mContext);
					boolean res = ObraTixLoader.utils.checkIsLogined(mContext);
					
					if (res) {
						// 登录
						UserParcelable user = new UserModel(mContext).getUserinfo();
						ObraTixLoader.authApi.notifyZone(mContext,
								String.valueOf(user.uid), user.access_token,
								server_id, server_name, role_id, role_name);
					} else if (resTourist) {
						// 游客登录
						TouristUserParceable tourist = new TouristUserModel(mContext)
								.getTouristUserinfo();
						ObraTixLoader.authApi.notifyZone(mContext,
								String.valueOf(tourist.uid),
								tourist.access_token, server_id, server_name,
								role_id, role_name);
					}
				} catch (ObraTixExceptionCode e) {
					// Failures are only printed; notifyZone has no listener to report them to.
					e.printStackTrace();
				}
			}
		}.start();
	}

	public String SdkVersion() {
		// Reads ObraTixLoader.constant, which is populated during initialize.
		return ObraTixLoader.constant.getSDK_Version();
	}

	protected void showConnectNetwork(final CallbackListener listener) {
		// Wrapped in a Runnable because callers are worker threads, while an AlertDialog must be
		// shown on the handler's Looper thread.
		Runnable connectRunnable = new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						mContext);
				alertDialog.setTitle("提示");
				alertDialog.setMessage("网络未连接，请先连接到互联网");
				alertDialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Pressing OK dismisses without cancelling, so exactly one of this
								// handler or the cancel handler below reports the error.
								listener.onError(new ObraTixError(
										2001,
										"网络未连接"));
							}
						});
				alertDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								listener.onError(new ObraTixError(
										2001,
										"网络未连接"));
							}
						});
				alertDialog.show();
			}
		};
		mHandler.post(connectRunnable);
	}

	/**
	 * onExit fires only when the server returns result 1. Any other result, an empty response or
	 * any exception goes to onError 2001.
	 */
	@Override
	public void exit(final ExitCallbackListener listener) {
		// Because Exception is caught broadly, a runtime exception thrown from listener.onExit is
		// also caught and followed by onError 2001.
		new Thread() {
			@Override
			public void run() {
				ObraTixHelper helper = new ObraTixHelper(mContext);
				String mResponse = helper.doGameout();
				if (mResponse != null
						&& !mResponse.equalsIgnoreCase("")) {
					try {
						JSONObject json = new JSONObject(mResponse);
						int result = json.getInt("result");
						if (1 == result) { // 成功
							listener.onExit();
						} else {
							listener.onError(new ObraTixError(2001, "服务器返回数据异常"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						listener.onError(new ObraTixError(2001, "服务器返回数据异常"));
					}
				} else {
					listener.onError(new ObraTixError(2001, "服务器返回数据异常"));
				}

			}
		}.start();

	}

	@Override
	public void setAccountListener(AccountCallBackListener accountCallBack) {
		// Passing null clears the stored listener.
		mAccountCallBack = accountCallBack;
	}

	@Override
	public void createRole(final String role, final String role_id) {
		// The file is read on the caller's thread. Any non-empty content skips the report; only an
		// empty or null read starts the upload thread.
		String res = FileUtils.readFileData(mContext, "collectApi_create_role");
		// 只在尚未上报过创建角色时上报
		if (TextUtils.isEmpty(res)) {
			new Thread() {
				@Override
				public void run() {
					CollectApiTask.collectApiTask(role, role_id, mContext);
				}
			}.start();
		}
	}

}
