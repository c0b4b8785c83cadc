/*
 * Stand-in for the channel's sign-in and billing SDK (cn.m4399.operate.OperateCenter), which can't
 * be had here. Plain: only the members M4399GameSdkImp calls, answering at once on the caller's
 * thread. Its login signs in the account a test (or the example) gives with setLoginUser, as the
 * player would in the channel's login screen; recharge answers unpaid unless a test's own call
 * setRechargePaid(true) says the player paid. Quitting is always confirmed.
 */
package cn.m4399.operate;

import android.app.Activity;

public class OperateCenter {
	public static final int RESULT_OK = 0;
	public static final int RESULT_LOGIN_CANCELLED = 1;
	public static final int RESULT_NOT_PAID = 2;

	private static OperateCenter instance;
	private static User loginUser;
	private static boolean rechargePaid;

	private OperateCenterConfig config;
	private OnInitGloabListener initListener;
	private User session;
	private String server;

	public interface OnInitGloabListener {
		void onUserAccountLogout(boolean fromUserCenter, int resultCode);

		void onSwitchUserAccountFinished(User userInfo);

		void onInitFinished(boolean loginState, User userInfo);
	}

	public interface OnLoginFinishedListener {
		void onLoginFinished(boolean success, int resultCode, User userInfo);
	}

	public interface OnRechargeFinishedListener {
		void onRechargeFinished(boolean success, int resultCode, String message);
	}

	public interface OnQuitGameListener {
		void onQuitGame(boolean shouldQuitGame);
	}

	public static synchronized OperateCenter getInstance() {
		if (instance == null) {
			instance = new OperateCenter();
		}
		return instance;
	}

	/** The account the player signs in with at the next login; null cancels the login. */
	public static void setLoginUser(User user) {
		loginUser = user;
	}

	/** Whether the player pays the recharges that follow. */
	public static void setRechargePaid(boolean paid) {
		rechargePaid = paid;
	}

	public static String getResultMsg(int resultCode) {
		switch (resultCode) {
		case RESULT_OK:
			return "成功";
		case RESULT_LOGIN_CANCELLED:
			return "登录取消";
		case RESULT_NOT_PAID:
			return "未支付";
		default:
			return "未知错误" + resultCode;
		}
	}

	public void setConfig(OperateCenterConfig config) {
		this.config = config;
	}

	/** What setConfig was given (read by tests). */
	public OperateCenterConfig getConfig() {
		return config;
	}

	/** A session kept from an earlier login is reported as signed in. */
	public void init(Activity activity, OnInitGloabListener listener) {
		initListener = listener;
		listener.onInitFinished(session != null, session);
	}

	public void setServer(String server) {
		this.server = server;
	}

	/** What setServer was given (read by tests). */
	public String getServer() {
		return server;
	}

	public void login(Activity activity, OnLoginFinishedListener listener) {
		session = loginUser;
		if (session != null) {
			listener.onLoginFinished(true, RESULT_OK, session);
		} else {
			listener.onLoginFinished(false, RESULT_LOGIN_CANCELLED, null);
		}
	}

	/** amount is in yuan. */
	public void recharge(Activity activity, int amount, String orderNo, String productName,
			OnRechargeFinishedListener listener) {
		if (rechargePaid) {
			listener.onRechargeFinished(true, RESULT_OK, orderNo);
		} else {
			listener.onRechargeFinished(false, RESULT_NOT_PAID, getResultMsg(RESULT_NOT_PAID) + ": " + orderNo
					+ " " + productName + " " + amount);
		}
	}

	/** Ends the session and tells the listener given to init, as a logout in the channel's own screens does. */
	public void logout() {
		session = null;
		if (initListener != null) {
			initListener.onUserAccountLogout(false, RESULT_OK);
		}
	}

	public boolean isLogin() {
		return session != null;
	}

	public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
		listener.onQuitGame(true);
	}

	public void destroy() {
		initListener = null;
	}
}
