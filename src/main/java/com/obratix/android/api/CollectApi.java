/*
 * Builds one form per report from the game params captured at construction, the action and status,
 * the caller's pairs, and device and ad fields. It posts the form to api/collect through
 * ObraTixAuthApi's base URL list. The public reports and start each run on a new thread and drop
 * the outcome. createRole runs on the caller's thread and returns whether the post succeeded.
 * Failures are only logged.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.model.CollectDefine;
import com.obratix.android.model.CoreModel;
import com.obratix.android.utils.DeviceInfo;
import com.obratix.android.utils.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports register, login and pay events (and the start and a role creation) to the collector,
 * with the keys of CollectDefine. status is 0 on success and 1 on failure; code is the error code.
 */
public class CollectApi {

	private Context mContext;
	/**
	 * The map keeps insertion order, so form fields are sent in the order they are put.
	 */
	private Map<String, String> mParams = new LinkedHashMap<String, String>();

	public CollectApi(Context context) {
		this(context, "");
	}

	/**
	 * CoreModel's static fields are read here, at construction, so values set later do not reach
	 * this instance.
	 */
	public CollectApi(Context context, String uid) {
		this(context, CoreModel.serverId, CoreModel.merchantId, CoreModel.appId, uid, CoreModel.type,
				CoreModel.app_ver, CoreModel.channel, CoreModel.platform);
	}

	public CollectApi(Context context, String server_id, String merchant_id, String app_id, String uid, String type,
			String ver, String channel_id, String platform) {
		mContext = context;
		mParams.put(CollectDefine.SERVER_ID, server_id);
		mParams.put(CollectDefine.MERCHANT_ID, merchant_id);
		mParams.put(CollectDefine.APP_ID, app_id);
		mParams.put(CollectDefine.UID, uid);
		mParams.put(CollectDefine.TYPE, type);
		mParams.put(CollectDefine.VER, ver);
		mParams.put(CollectDefine.CHANNEL_ID, channel_id);
		mParams.put(CollectDefine.PLATFORM_TYPE, platform);
	}

	public void reg(int status, String account, int code) {
		sendInBackground("reg", status, CollectDefine.ACCOUNT, account, CollectDefine.CODE, String.valueOf(code));
	}

	public void login(int status, String account, int code) {
		sendInBackground("login", status, CollectDefine.ACCOUNT, account, CollectDefine.CODE, String.valueOf(code));
	}

	public void pay(int status, String total_fee, String username, String role, String game_money,
			String bs_trade_no, String out_trade_no, String subject, int code) {
		sendInBackground("pay", status, CollectDefine.TOTAL_FEE, total_fee, CollectDefine.USERNAME, username,
				CollectDefine.ROLE, role, CollectDefine.GAME_MONEY, game_money, CollectDefine.RECHARGE_ORDER_NO,
				bs_trade_no, CollectDefine.OUT_TRADE_NO, out_trade_no, CollectDefine.SUBJECT, subject,
				CollectDefine.CODE, String.valueOf(code));
	}

	void start() {
		sendInBackground("start", 0);
	}

	/** Reports on the calling thread; true when the collector took it. */
	boolean createRole(String role, String role_id) {
		return send("create_role", 0, CollectDefine.ROLE, role, CollectDefine.ROLE_ID, role_id);
	}

	/** Some calls come from the UI thread, so the report goes on its own thread. */
	private void sendInBackground(final String action, final int status, final String... pairs) {
		// Each report starts its own thread that nobody joins, so callers never learn the result.
		new Thread() {
			@Override
			public void run() {
				send(action, status, pairs);
			}
		}.start();
	}

	private boolean send(String action, int status, String... pairs) {
		// Each send works on a copy, so concurrent background sends only read mParams and never
		// share a map.
		Map<String, String> params = new LinkedHashMap<String, String>(mParams);
		params.put(CollectDefine.ACTIONNAME, action);
		// success or failure is the kind of log entry
		params.put(CollectDefine.SDK_LOG_TYPE, String.valueOf(status));
		// Items are read as key, value. An odd trailing key is dropped, so three items give one
		// pair.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		// optString yields "" when a key is missing, so each device field is always present in the
		// form. Later puts replace caller pairs with the same key.
		JSONObject device = new DeviceInfo(mContext).getDeviceInfo();
		params.put(CollectDefine.UDID, CoreModel.udid);
		params.put(CollectDefine.SDK_VER, CoreModel.sdk_ver);
		params.put(CollectDefine.PF_VER, device.optString("release"));
		params.put(CollectDefine.MODEL, device.optString("model"));
		params.put(CollectDefine.NET, device.optString("NetworkType"));
		params.put(CollectDefine.OPERATORS, device.optString("NetworkOperatorName"));
		params.put(CollectDefine.DP, CoreModel.dp);
		params.put(CollectDefine.AD_F, CoreModel.ad_f);
		params.put(CollectDefine.AD_LOACTION_ID, CoreModel.ad_loacl_id);
		params.put(CollectDefine.AD_CHANNEL_ID, CoreModel.ad_channel_id);
		params.put(CollectDefine.AD_EXT, CoreModel.ad_ext);
		try {
			// Execute tries the base URLs from index 0. Any ObraTixExceptionCode, from the request
			// or from parseVoidResponse, counts as not taken.
			ObraTixAuth.parseVoidResponse(ObraTixAuthApi.post("api/collect", params).Execute(0,
					ObraTixAuthApi.netList(mContext)));
			return true;
		} catch (ObraTixExceptionCode e) {
			LogUtils.d("collect " + action + " failed: " + e.getMessage());
			return false;
		}
	}
}
