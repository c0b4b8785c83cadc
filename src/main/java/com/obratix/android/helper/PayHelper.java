package com.obratix.android.helper;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;

import com.obratix.android.activity.PaymentActivity;
import com.obratix.android.model.CoreModel;
import com.obratix.android.utils.LogUtils;

/**
 * Blocking payment call. It uses ObraTixHelper.lockMap and resultMap, so a helper call and a
 * payment from the same pid share one lock entry and one result slot.
 */
public class PayHelper {
	private boolean mIsPaying = false;
	private Activity mContext;

	public PayHelper(Activity mContext) {
		this.mContext = mContext;
	}

	public String pay(int uid, String username, String role, String serverId,
			int total_fee, int game_money, String out_trade_no,
			String subject, String body, String extension_info) {
		PayRequest request = new PayRequest();
		request.uid = uid;
		request.username = username;
		request.role = role;
		request.channel_id = CoreModel.channel;
		request.game_id = CoreModel.appId;
		request.game_money = game_money;
		request.merchant_id = CoreModel.merchantId;
		request.money = total_fee;
		// Milliseconds since the epoch.
		request.timestemp = System.currentTimeMillis();
		request.out_trade_no = out_trade_no;
		request.item_name = subject;
		request.item_desc = body;
		request.version = CoreModel.app_ver;
		request.zone_id = serverId;
		request.extension_info = extension_info;
		// The request is built before this check. mIsPaying is separate from ObraTixHelper's
		// flag, so a payment can start while a helper call is waiting.
		if (mIsPaying) {
			return "have runing";
		}

		mIsPaying = true;
		int pid = Binder.getCallingPid();
		if (!ObraTixHelper.lockMap.containsKey(pid)) {
			ObraTixHelper.lockMap.put(pid, pid);
		}

		// A fresh bundle for every payment, unlike the reused bundle in ObraTixHelper.
		Bundle bundle = new Bundle();
		try {
			bundle.putInt("CallingPid", pid);
			bundle.putString("appId", CoreModel.appId);
			bundle.putString("merchantId", CoreModel.merchantId);
			bundle.putString("serverId", CoreModel.serverId);
			bundle.putString("key", CoreModel.key);
			bundle.putString("channel", CoreModel.channel);
			bundle.putString("appKey", CoreModel.appKey);
			bundle.putParcelable("request", request);
		} catch (Exception ex) {
			LogUtils.printExceptionStackTrace(ex);
		}
		ObraTixHelper.startActivity(mContext, PaymentActivity.class, pid,
				bundle);
		try {
			Integer lock = ObraTixHelper.lockMap.get(pid);
			synchronized (lock) {
				lock.wait();
				ObraTixHelper.lockMap.remove(pid);
			}
			Object result = ObraTixHelper.resultMap.get(pid);
			if (result == null) {
				mIsPaying = false;
				return "";
			} else {
				mIsPaying = false;
				return result.toString();
			}
		} catch (InterruptedException e1) {
			LogUtils.printExceptionStackTrace(e1);
			mIsPaying = false;
			return "localInterruptedException";
		}
	}

}
