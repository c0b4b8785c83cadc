/*
 * Adapts the OperateCenter SDK to the AbsGameSdk interface. init configures and starts the SDK,
 * and its global listener and the login callback pass each SDK user to
 * ObraTixProxyHelper.doGetBSOpenId, which reports to the inherited userListener. mOperateCenter is
 * assigned only in init, so every other method needs init to have run first. pay reads the
 * inherited mUser and the curPlayer stored by setUserExtData, so a role must be reported before
 * paying. A payment first builds an order through ObraTixProxyHelper, and only on success opens
 * the SDK recharge with that order's amount and trade number.
 */
package com.obratix.android.uo.imp;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

import com.obratix.android.uo.AbsGameSdk;
import com.obratix.android.uo.BSGameInfo;
import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.ObraTixProxyHelper;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.ExiterListener;
import com.obratix.android.uo.callback.OrderCallbackListener;
import com.obratix.android.uo.model.OrderModel;
import com.obratix.android.uo.model.UserExtData;
import com.obratix.android.utils.LogUtils;

public class M4399GameSdkImp extends AbsGameSdk {
	OperateCenter mOperateCenter;

	@Override
	public void init(final Activity activity, final CallbackListener listener) {
		mOperateCenter = OperateCenter.getInstance();
		final BSGameInfo info = BSGameInfo.getInstance();
		// The landscape flag from BSGameInfo picks the screen orientation the SDK is configured
		// with.
		final int orientation = info.isLandScape() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// Debug output is switched off, and the channel app key from BSGameInfo becomes the SDK
		// game key.
		OperateCenterConfig opeConfig = new OperateCenterConfig.Builder(
				activity)
				.setDebugEnabled(false)
				.setOrientation(orientation)
				// 设置横竖屏
				.setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
				.setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)
				.setSupportExcess(true)
				// 浮点窗口悬浮位置
				.setGameKey(info.channelAppKey).build();
		mOperateCenter.setConfig(opeConfig);
		mOperateCenter.init(activity, new OperateCenter.OnInitGloabListener() {

			@Override
			public void onUserAccountLogout(boolean fromUserCenter, int resultCode) {
				// The null check means repeated logout events call onLogout only once until a user
				// is set again. mUser is cleared before the listener runs, so isLogin already
				// returns false inside onLogout.
				if (mUser != null) {
					mUser = null;
					userListener.onLogout();
				}
			}

			@Override
			public void onSwitchUserAccountFinished(User userInfo) {
				// A switched account is resolved the same way as a normal login, with its uid,
				// state and name.
				ObraTixProxyHelper.doGetBSOpenId(activity, userListener,
						userInfo.getUid(), userInfo.getState(),
						userInfo.getName());
			}

			@Override
			public void onInitFinished(boolean loginState, User userInfo) {
				Bundle bundle = new Bundle();
				// Init success is reported whatever loginState is, and before any automatic
				// account resolution starts.
				bundle.putBoolean("result", true);
				listener.onSuccess(bundle);
				// When the SDK already holds a logged-in user, the account is resolved at once
				// without calling login.
				if (loginState) {
					ObraTixProxyHelper.doGetBSOpenId(activity, userListener,
							userInfo.getUid(), userInfo.getState(),
							userInfo.getName());
				}
			}
		});

	}

	@Override
	public void setUserExtData(Activity activity, UserExtData extData) {
		curPlayer = extData;
		// curPlayer is stored even when it is null or incomplete. The SDK server is set and
		// notifyZone called only when the role and server and both their names are present.
		if (extData != null && extData.isComplete()) {
			mOperateCenter.setServer(extData.serverInfo.id);
			notifyZone(activity, extData);
		}
	}

	@Override
	public void login(final Activity activity) {
		mOperateCenter.login(activity, new OperateCenter.OnLoginFinishedListener() {

			@Override
			public void onLoginFinished(boolean success, int resultCode,
					User userInfo) {
				if (success) {
					ObraTixProxyHelper.doGetBSOpenId(activity, userListener,
							userInfo.getUid(), userInfo.getState(),
							userInfo.getName());
				} else {
					// A failed login carries the SDK result code and the SDK's own message for
					// that code.
					userListener.onLoginFailed(new ObraTixError(resultCode,
							OperateCenter.getResultMsg(resultCode)));
				}
			}
		});

	}

	@Override
	public void pay(final Activity activity, final int moneyAmount,
			final String productName, int productCount, final String tradeNo,
			final String subject, String extInfo,
			final CallbackListener listener) throws IllegalStateException {
		// checkExtData runs first because curPlayer and mUser are dereferenced below.
		checkExtData();
		// moneyAmount is in fen, and integer division drops the remainder. For example, 150 gives
		// 1 and passes, while 99 gives 0 and is rejected with -203 before any order is built.
		int money = moneyAmount / 100;
		if (money <= 0) {
			listener.onFailed(new ObraTixError(-203, "不能低于1元"));
			return;
		}
		// The argument order puts the role id, as a string, in username, the role name in role and
		// the server id in zoneId. The full fen amount goes into total_fee.
		OrderModel order = new OrderModel(mUser.userID,
				String.valueOf(curPlayer.roleInfo.id), curPlayer.roleInfo.name,
				curPlayer.serverInfo.id, moneyAmount, productCount, tradeNo,
				subject, extInfo);
		ObraTixProxyHelper.doBuildOrder(activity, order,
				new OrderCallbackListener() {

					@Override
					public void onSuccess(final OrderModel order) {
						// The recharge uses the order returned by doBuildOrder, not the local
						// values. For example, a total_fee of 600 gives 6 whole units, charged
						// under bs_trade_no.
						mOperateCenter.recharge(activity,
								order.total_fee / 100, order.bs_trade_no,
								productName,
								new OperateCenter.OnRechargeFinishedListener() {

									@Override
									public void onRechargeFinished(
											boolean success, int resultCode,
											String message) {
										if (success) {
											Bundle bundle = new Bundle();
											// Both trade numbers are returned so the caller can
											// match the payment to its own order.
											bundle.putString("out_trade_no",
													order.cp_out_trade_no);
											bundle.putString("bs_out_trade_no",
													order.bs_trade_no);
											listener.onSuccess(bundle);
										} else {
											listener.onFailed(
													new ObraTixError(
															resultCode,
															message));
										}

									}
								});

					}

					@Override
					public void onFailed(ObraTixError error) {
						// When the order can't be built, the error is passed on unchanged and the
						// SDK recharge is never opened.
						listener.onFailed(error);
					}
				});
	}

	@Override
	public void logout(Activity activity) {
		mOperateCenter.logout();
	}

	@Override
	public boolean isLogin(Activity activity) {
		// Both the inherited user and the SDK must agree that someone is logged in.
		return mUser != null && mOperateCenter.isLogin();
	}

	@Override
	public void exit(Activity activity, final ExiterListener listener) {
		mOperateCenter.shouldQuitGame(activity,
				new OperateCenter.OnQuitGameListener() {

					@Override
					public void onQuitGame(boolean shouldQuitGame) {
						LogUtils.d("lify", "onQuitGame:" + shouldQuitGame);
						// onExit is called only when the SDK confirms the quit; otherwise the
						// listener gets no call.
						if (shouldQuitGame) {
							listener.onExit();
						}
					}
				});
	}

	@Override
	public void onDestroy(Activity activity) {
		// The SDK is torn down before the base class cleanup runs.
		mOperateCenter.destroy();
		super.onDestroy(activity);
	}
}
