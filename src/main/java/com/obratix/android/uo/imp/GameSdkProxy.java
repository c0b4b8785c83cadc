/*
 * A process-wide singleton that passes every IGameSdk call, lifecycle callbacks included, to one
 * M4399GameSdkImp it owns. It adds no checks, state or thread switches: arguments, return values
 * and exceptions pass through unchanged, and each call runs on the caller's thread. The adapter is
 * built together with the proxy on the first sharedInstance call. Nothing ever replaces it, so
 * changing the channel of a build means changing only the sdk initializer.
 */
package com.obratix.android.uo.imp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obratix.android.uo.IGameSdk;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.ExiterListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.UserExtData;

/**
 * What the game calls. Each call goes to the channel adapter of this build, M4399GameSdkImp.
 */
public class GameSdkProxy implements IGameSdk {
	/**
	 * Null until the first sharedInstance and never reset afterwards, so calls made after destroy
	 * still reach this same proxy and adapter object.
	 */
	private static GameSdkProxy instance;
	/**
	 * Final and created during construction, so it is never null and every forwarded call reaches
	 * the same adapter instance.
	 */
	private final IGameSdk sdk = new M4399GameSdkImp();

	/**
	 * Private, so sharedInstance is the only way to obtain a proxy, and only a single adapter gets
	 * created.
	 */
	private GameSdkProxy() {
	}

	/**
	 * synchronized makes the null check and the creation one step. Two threads calling first at
	 * the same moment still receive the same proxy; later calls take the lock but only read the
	 * field.
	 */
	public static synchronized GameSdkProxy sharedInstance() {
		if (instance == null) {
			instance = new GameSdkProxy();
		}
		return instance;
	}

	@Override
	public void init(Activity activity, CallbackListener listener) {
		sdk.init(activity, listener);
	}

	@Override
	public void setUserListener(UserListener listener) {
		sdk.setUserListener(listener);
	}

	@Override
	public void login(Activity context) {
		sdk.login(context);
	}

	@Override
	public void login(Activity context, int channel) {
		sdk.login(context, channel);
	}

	@Override
	public void logout(Activity activity) {
		sdk.logout(activity);
	}

	@Override
	public boolean isLogin(Activity activity) {
		return sdk.isLogin(activity);
	}

	@Override
	public void setUserExtData(Activity context, UserExtData extData) {
		sdk.setUserExtData(context, extData);
	}

	@Override
	public void pay(Activity context, int moneyAmount, String productName, int productCount, String tradeNo,
			String subject, String extInfo, CallbackListener listener) throws IllegalStateException {
		// IllegalStateException is only declared here; whatever the adapter throws reaches the
		// game as it is.
		sdk.pay(context, moneyAmount, productName, productCount, tradeNo, subject, extInfo, listener);
	}

	@Override
	public void pay(Activity context, String productId, int moneyAmount, String productName, int productCount,
			String tradeNo, String subject, String extInfo, CallbackListener listener) throws IllegalStateException {
		sdk.pay(context, productId, moneyAmount, productName, productCount, tradeNo, subject, extInfo, listener);
	}

	@Override
	public void exit(Activity activity, ExiterListener listener) {
		sdk.exit(activity, listener);
	}

	@Override
	public void destroy(Activity context) {
		sdk.destroy(context);
	}

	@Override
	public int channelid() {
		return sdk.channelid();
	}

	@Override
	public void antiAddictionQuery(Activity context, CallbackListener listener) {
		sdk.antiAddictionQuery(context, listener);
	}

	@Override
	public void realNameRegister(Activity context, CallbackListener listener) {
		sdk.realNameRegister(context, listener);
	}

	@Override
	public void onCreate(Activity context, Bundle savedInstanceState) {
		// The lifecycle forwards work only if the game's Activity calls each one from its own
		// matching callback. The proxy never registers with the Activity itself.
		sdk.onCreate(context, savedInstanceState);
	}

	@Override
	public void onStart(Activity context) {
		sdk.onStart(context);
	}

	@Override
	public void onRestart(Activity context) {
		sdk.onRestart(context);
	}

	@Override
	public void onResume(Activity context) {
		sdk.onResume(context);
	}

	@Override
	public void onPause(Activity context) {
		sdk.onPause(context);
	}

	@Override
	public void onStop(Activity context) {
		sdk.onStop(context);
	}

	@Override
	public void onSaveInstanceState(Activity context, Bundle outState) {
		sdk.onSaveInstanceState(context, outState);
	}

	@Override
	public void onDestroy(Activity context) {
		sdk.onDestroy(context);
	}

	@Override
	public void onNewIntent(Activity context, Intent intent) {
		sdk.onNewIntent(context, intent);
	}

	@Override
	public void onConfigurationChanged(Activity context, Configuration newConfig) {
		sdk.onConfigurationChanged(context, newConfig);
	}

	@Override
	public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
		// requestCode, resultCode and data pass through unfiltered, so results meant for the
		// game's own activities reach the adapter too.
		sdk.onActivityResult(context, requestCode, resultCode, data);
	}
}
