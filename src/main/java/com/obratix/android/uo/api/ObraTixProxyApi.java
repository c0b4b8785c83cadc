/*
 * Client calls to the SDK backend. Each public method builds a form-encoded POST for one endpoint
 * path, wraps it in a BSGameAuthOperation whose doRequest receives the endpoint base, and parses
 * the JSON reply. Most requests start from defaultQueryParams, which reads app and device
 * identifiers from the shared BSGameInfo singleton and adds a millisecond timestamp; verifySession
 * instead builds its own list and signs it with buildRequestMysign. The binding and order calls
 * return nothing and write server results into the passed UserParam or OrderModel, while the
 * balance, consume and present calls return an int read from the reply. Failures surface as
 * ObraTixProxyApiException unless a method catches them itself.
 */
package com.obratix.android.uo.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obratix.android.uo.BSGameInfo;
import com.obratix.android.uo.Constants;
import com.obratix.android.uo.model.OrderModel;
import com.obratix.android.uo.model.User;
import com.obratix.android.uo.model.UserExtData;
import com.obratix.android.uo.model.UserParam;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.uo.utils.MD5;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no state: every member is static, and each call builds its own parameter list and request.
 */
public class ObraTixProxyApi {
	/**
	 * 绑定对应渠道用户至平台的openId，并获取平台用户信息（走代理）
	 * 
	 */
	public static void doGetBSOpenId(final Activity activity,
			final UserParam user) throws ObraTixProxyApiException {
		// The anonymous operation captures activity and user, and its doRequest runs only through
		// op.Execute at the end. Its null return is ignored because parseOpenId writes the result
		// into user.
		BSGameAuthOperation<String> op = new BSGameAuthOperation<String>() {
			@Override
			public String doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/client/bind.session";
				// Optional channel fields are added only when non-null, so an absent value leaves
				// its key out of the form instead of sending an empty pair.
				List<BasicNameValuePair> params = defaultQueryParams();
				if (user.channelUID != null) {
					params.add(new BasicNameValuePair("channel_user_id",
							user.channelUID));
				}
				if (user.channelToken != null) {
					params.add(new BasicNameValuePair("channel_token",
							user.channelToken));
				}
				if (user.channelUName != null) {
					params.add(new BasicNameValuePair("channel_username",
							user.channelUName));
				}
				if (user.tencentLoginType != null) {
					params.add(new BasicNameValuePair("tencent_type",
							user.tencentLoginType));
				}
				
				if(user.ip != null){
					params.add(new BasicNameValuePair("ip",user.ip));
				}

				if(user.machine_id != null){
					params.add(new BasicNameValuePair("machineid",user.machine_id));
				}
				
				if(user.pps_sign != null){
					params.add(new BasicNameValuePair("pps_sign", user.pps_sign));
				}
				if(user.pps_sign != null){
					params.add(new BasicNameValuePair("pps_timestamp", user.pps_timestamp));
				}
				if(user.kugou_timestamp != null){
					params.add(new BasicNameValuePair("kugou_timestamp", user.kugou_timestamp));
				}
				if(user.ouwan_timestamp != null){
					params.add(new BasicNameValuePair("ouwan_timestamp", user.ouwan_timestamp));
				}

				// Once the grouped info object is present, all ten of its fields are sent
				// together, including any that are themselves null.
				if(user.kaopu_info != null) {
					UserParam.KaopuInfo p = user.kaopu_info;
					params.add(new BasicNameValuePair("kaopu_openid", p.openid));
					params.add(new BasicNameValuePair("kaopu_tag", p.tag));
					params.add(new BasicNameValuePair("kaopu_tagid", p.tagid));
					params.add(new BasicNameValuePair("kaopu_appid", p.appid));
					params.add(new BasicNameValuePair("kaopu_channelkey", p.channelKey));
					params.add(new BasicNameValuePair("kaopu_r", p.r));
					params.add(new BasicNameValuePair("kaopu_devicetype", p.devicetype));
					params.add(new BasicNameValuePair("kaopu_imei", p.imei));
					params.add(new BasicNameValuePair("kaopu_sign", p.sign));
					params.add(new BasicNameValuePair("kaopu_auth_url", p.url));
				}
				
				if(user.oppo_ssoid != null) {
					params.add(new BasicNameValuePair("oppo_ssoid", user.oppo_ssoid));
				}
				if (user.quickSDK_channel_id != null) {
					params.add(new BasicNameValuePair("quickSDK_channel_id", user.quickSDK_channel_id));
				}

				// Only the URL is logged; the parameters go in the form body set below, so they do
				// not appear in this log line.
				LogUtils.d("***************bind*************\n" + url);

				HttpPost httpRequest = new HttpPost(url);
				httpRequest.addHeader("User-Agent",
						"Mozilla/5.0 UO-SDK-Client");
				// UrlEncodedFormEntity percent-encodes the pairs as UTF-8 form data; its
				// UnsupportedEncodingException is an IOException, which doRequest declares.
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

				String rsp = HttpManager.executeForString(activity, httpRequest);

				// parseOpenId throws on an empty reply, non-object JSON or a non-zero code, so
				// reaching the return means user now carries the server user id.
				parseOpenId(rsp, user);
				return null;
			}
		};

		// Execute drives doRequest with the endpoint list from Constants; an
		// ObraTixProxyApiException that leaves Execute reaches the caller of doGetBSOpenId
		// unchanged.
		op.Execute(0, Constants.httpList, "doGetBSOpenId");
	}

	/** 通知服务器生成订单 */
	public static void doBuildOrder(final Context context,
			final OrderModel order) throws ObraTixProxyApiException {
		BSGameAuthOperation<String> op = new BSGameAuthOperation<String>() {
			@Override
			public String doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/client/add.pay.order";
				List<BasicNameValuePair> params = defaultQueryParams();
				// Unlike the optional channel fields, the order fields are always added, so a null
				// uid or subject still produces a pair with a null value.
				params.add(new BasicNameValuePair("user_id", order.uid));
				params.add(new BasicNameValuePair("server_id", order.zoneId));
				params.add(new BasicNameValuePair("amount", String.valueOf(order.total_fee)));
				params.add(new BasicNameValuePair("subject", order.subject));
				params.add(new BasicNameValuePair("out_trade_no", order.cp_out_trade_no));
				params.add(new BasicNameValuePair("remark", order.extension_info));
				if (order.product_id != null) {
					params.add(new BasicNameValuePair("product_id", order.product_id));
				}

				HttpPost httpRequest = new HttpPost(url);
				httpRequest.addHeader("User-Agent","Mozilla/5.0 UO-SDK-Client");
				LogUtils.d(httpRequest.getURI().toString());
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				String rsp = HttpManager.executeForString(context, httpRequest);
				// The reply is applied to order in place rather than returned, which is why
				// doRequest returns null.
				parseOrderRsp(rsp, order);
				return null;
			}
		};
		op.Execute(0, Constants.httpList, "doBuildOrder");
	}

	/**
	 * 通知服务器角色信息
	 */
	public static void doNotifyZone(final Context context,
			final UserExtData userData, final User user) {
		BSGameAuthOperation<String> op = new BSGameAuthOperation<String>() {
			@Override
			public String doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/client/notify.zone";
				List<BasicNameValuePair> params = defaultQueryParams();
				params.add(new BasicNameValuePair("user_id", user.userID));
				// Ids are converted with String.valueOf while names are sent as they are, so role
				// and server info must already be populated before this call.
				params.add(new BasicNameValuePair("role_id", String.valueOf(userData.roleInfo.id)));
				params.add(new BasicNameValuePair("role_name", userData.roleInfo.name));
				params.add(new BasicNameValuePair("server_id", String.valueOf(userData.serverInfo.id)));
				params.add(new BasicNameValuePair("server_name", userData.serverInfo.name));

				HttpPost httpRequest = new HttpPost(url);
				httpRequest.addHeader("User-Agent", "Mozilla/5.0 UO-SDK-Client");
				LogUtils.d(httpRequest.getURI().toString());
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				String rsp = HttpManager.executeForString(context, httpRequest);
				LogUtils.d(rsp);
				return null;
			}
		};
		// Role reporting is best-effort: the reply is only logged, and an ObraTixProxyApiException
		// from Execute is printed and dropped, so callers never see that kind of failure.
		try {
			op.Execute(0, Constants.httpList, "doNotifyZone");
		} catch (ObraTixProxyApiException e) {
			e.printStackTrace();
		}
	}

	/** 通知服务器生成订单，腾讯支付 */
	public static void doBuildTencentOrder(final Context context,final OrderModel order, final String openid,
			final String openKey, final String payToken,
			final String pf, final String pfkey, final String tencentLoginType)
			throws ObraTixProxyApiException {
		// Sends the same order fields as doBuildOrder plus the caller's session credentials and
		// login type, posted to a separate path.
		BSGameAuthOperation<String> op = new BSGameAuthOperation<String>() {
			@Override
			public String doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/client/add.tencent.order";
				List<BasicNameValuePair> params = defaultQueryParams();
				params.add(new BasicNameValuePair("user_id", order.uid));
				params.add(new BasicNameValuePair("server_id", order.zoneId));
				params.add(new BasicNameValuePair("amount", String.valueOf(order.total_fee)));
				params.add(new BasicNameValuePair("subject", order.subject));
				params.add(new BasicNameValuePair("out_trade_no", order.cp_out_trade_no));
				params.add(new BasicNameValuePair("remark", order.extension_info));
				params.add(new BasicNameValuePair("openid", openid));
				params.add(new BasicNameValuePair("openkey", openKey));
				params.add(new BasicNameValuePair("pay_token", payToken));
				params.add(new BasicNameValuePair("pf", pf));
				params.add(new BasicNameValuePair("pfkey", pfkey));
				params.add(new BasicNameValuePair("tencent_type",tencentLoginType));
				if (order.product_id != null) {
					params.add(new BasicNameValuePair("product_id", order.product_id));
				}

				HttpPost httpRequest = new HttpPost(url);
				httpRequest.addHeader("User-Agent", "Mozilla/5.0 UO-SDK-Client");
				LogUtils.d(httpRequest.getURI().toString());
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				String rsp = HttpManager.executeForString(context, httpRequest);
				LogUtils.d(rsp);
				// The reply parser checks code before touching order, so a rejected reply leaves
				// order unchanged while the exception propagates.
				parseTencentOrderRsp(rsp, order);
				return null;
			}
		};
		op.Execute(0, Constants.httpList, "doBuildTencentOrder");
	}

	/**
	 * 查询余额请求
	 * @param context
	 * @param openid
	 * @param openKey
	 * @param payToken
	 * @param pf
	 * @param pfkey
	 * @return
	 * @throws ObraTixProxyApiException
	 */
	public static int requestBalance(final Context context, final String openid, final String openKey, final String payToken,
			final String pf, final String pfkey, final String tencentLoginType) throws ObraTixProxyApiException {
		BSGameAuthOperation<Integer> op = new BSGameAuthOperation<Integer>() {
			@Override
			public Integer doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/client/tencent.balance.m";
				List<BasicNameValuePair> params = defaultQueryParams();
				params.add(new BasicNameValuePair("openid", openid));
				params.add(new BasicNameValuePair("openkey",openKey));
				params.add(new BasicNameValuePair("pay_token",payToken));
				params.add(new BasicNameValuePair("pf", pf));
				params.add(new BasicNameValuePair("pfkey", pfkey));
				params.add(new BasicNameValuePair("tencent_type", tencentLoginType));
				HttpPost httpRequest = new HttpPost(url);
				httpRequest.addHeader("User-Agent", "Mozilla/5.0 UO-SDK-Client");
				LogUtils.d(httpRequest.getURI().toString());
				String rsp;
				// One catch-all wraps everything from building the entity to parsing. An empty
				// reply, an HTTP failure or an encoding failure therefore becomes -1 returned
				// through Execute instead of an exception, and callers must treat -1 as failure. A
				// reply without a balance key yields 0.
				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					rsp = HttpManager.executeForString(context, httpRequest);
					LogUtils.d(rsp);
					return parseBalance(rsp);
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}

			}
		};
		return op.Execute(0, Constants.httpList, "requestBalance");
	}

	/**
	 * 消费
	 * @param context
	 * @param openid
	 * @param openKey
	 * @param payToken
	 * @param pf
	 * @param pfkey
	 * @param amt
	 * @param tencentLoginType
	 * @return
	 * @throws ObraTixProxyApiException
	 */
	public static int consume(final Context context, final String openid, final String openKey, final String payToken,
			final String pf, final String pfkey, final String amt, final String tencentLoginType)
			throws ObraTixProxyApiException {
		// Posts amt to the pay path and returns the reply's result field through parseConsume, or
		// -1 when that field is missing. Unlike requestBalance, empty replies and transport errors
		// propagate as exceptions.
		BSGameAuthOperation<Integer> op = new BSGameAuthOperation<Integer>() {
			@Override
			public Integer doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/client/tencent.pay.m";
				List<BasicNameValuePair> params = defaultQueryParams();
				params.add(new BasicNameValuePair("openid", openid));
				params.add(new BasicNameValuePair("openkey",openKey));
				params.add(new BasicNameValuePair("pay_token",payToken));
				params.add(new BasicNameValuePair("pf", pf));
				params.add(new BasicNameValuePair("pfkey", pfkey));
				params.add(new BasicNameValuePair("amt", amt));
				params.add(new BasicNameValuePair("tencent_type",tencentLoginType));
				HttpPost httpRequest = new HttpPost(url);
				httpRequest.addHeader("User-Agent", "Mozilla/5.0 UO-SDK-Client");
				LogUtils.d(httpRequest.getURI().toString());
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				String rsp = HttpManager.executeForString(context, httpRequest);
				LogUtils.d(rsp);
				return parseConsume(rsp);
			}
		};
		return op.Execute(0, Constants.httpList, "consume");
	}

	/**
	 * Sends the same request as the other consume, plus order_no. The reply is read with
	 * parseBalance, so the returned int is the balance field rather than result.
	 */
	public static int consume(final Context context,final String bs_order, final String openid, final String openKey,
			final String payToken, final String pf, final String pfkey,
			final String amt, final String tencentLoginType) throws ObraTixProxyApiException {
		BSGameAuthOperation<Integer> op = new BSGameAuthOperation<Integer>() {
			@Override
			public Integer doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/client/tencent.pay.m";
				List<BasicNameValuePair> params = defaultQueryParams();
				params.add(new BasicNameValuePair("openid", openid));
				params.add(new BasicNameValuePair("openkey",openKey));
				params.add(new BasicNameValuePair("pay_token",payToken));
				params.add(new BasicNameValuePair("pf", pf));
				params.add(new BasicNameValuePair("pfkey", pfkey));
				params.add(new BasicNameValuePair("amt", amt));
				params.add(new BasicNameValuePair("tencent_type",tencentLoginType));
				params.add(new BasicNameValuePair("order_no",bs_order));
				HttpPost httpRequest = new HttpPost(url);
				httpRequest.addHeader("User-Agent", "Mozilla/5.0 UO-SDK-Client");
				LogUtils.d(httpRequest.getURI().toString());
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				String rsp = HttpManager.executeForString(context, httpRequest);
				LogUtils.d(rsp);
				return parseBalance(rsp);
			}
		};
		return op.Execute(0, Constants.httpList, "consume2");
	}

	/**
	 * 赠送
	 * 
	 * @param context
	 * @param openid
	 * @param openKey
	 * @param pf
	 * @param pfkey
	 * @param presentTimes
	 * @param tencentLoginType
	 * @return
	 * @throws ObraTixProxyApiException
	 */
	public static int present(final Context context, final String openid, final String openKey, final String payToken,
			final String pf, final String pfkey, final String presentTimes, final String tencentLoginType)
			throws ObraTixProxyApiException {
		// Sends presentTimes under the key presenttimes and returns the balance field of the
		// reply, or -1 if the JSON cannot be parsed.
		BSGameAuthOperation<Integer> op = new BSGameAuthOperation<Integer>() {
			@Override
			public Integer doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/client/tencent.present.m";
				List<BasicNameValuePair> params = defaultQueryParams();
				params.add(new BasicNameValuePair("openid", openid));
				params.add(new BasicNameValuePair("openkey",openKey));
				params.add(new BasicNameValuePair("pay_token",payToken));
				params.add(new BasicNameValuePair("pf", pf));
				params.add(new BasicNameValuePair("pfkey", pfkey));
				params.add(new BasicNameValuePair("presenttimes", presentTimes));
				params.add(new BasicNameValuePair("tencent_type", tencentLoginType));
				HttpPost httpRequest = new HttpPost(url);
				httpRequest.addHeader("User-Agent", "Mozilla/5.0 UO-SDK-Client");
				LogUtils.d(httpRequest.getURI().toString());
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				String rsp = HttpManager.executeForString(context, httpRequest);
				LogUtils.d(rsp);
				return parseBalance(rsp);
			}
		};
		return op.Execute(0, Constants.httpList, "present");
	}

	/** 向服务器校验session是否有效 **/
	public static boolean verifySession(final Context context, final User user,
			final String secret_key) {
		// Builds its own parameter list instead of using defaultQueryParams: only app_id, the
		// channel token, the user id and a timestamp are sent, plus a sign computed over them.
		BSGameAuthOperation<Boolean> op = new BSGameAuthOperation<Boolean>() {
			@Override
			public Boolean doRequest(String authEndpoint)
					throws ObraTixProxyApiException, HttpException,
					IOException {
				String url = authEndpoint + "api/server/session.verify";
				List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("app_id", BSGameInfo
						.getInstance().appId));
				params.add(new BasicNameValuePair("channel_token",user.channelToken));
				params.add(new BasicNameValuePair("user_id", user.userID));
				params.add(new BasicNameValuePair("timestamp", ""+ System.currentTimeMillis()));

				// buildRequestMysign sorts params in place by name, so the list becomes app_id,
				// channel_token, timestamp, user_id, and the sign appended afterwards ends up
				// last. The sign has to be computed before it is added, or it would become part of
				// its own input.
				String sign = buildRequestMysign(params, secret_key);
				params.add(new BasicNameValuePair("sign", sign));
				HttpPost httpRequest = new HttpPost(url);
				// Uses a different User-Agent from the client calls above, matching the
				// server-side path of this endpoint.
				httpRequest.addHeader("User-Agent","Mozilla/5.0 CP-Game-Server");
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

				String rsp = HttpManager.executeForString(context, httpRequest);
				if(TextUtils.isEmpty(rsp))
					return false;
				try {
					Object oResponse = new JSONTokener(rsp).nextValue();
					if (oResponse == null || !(oResponse instanceof JSONObject)) {
						return false;
					}
					JSONObject jObject = (JSONObject) oResponse;
					// A missing code defaults to 1, so session_status counts only when the reply
					// has an explicit code 0. Any other code, an empty reply or malformed JSON
					// returns false.
					int code = jObject.optInt("code", 1);
					if (code == 0) {
						return jObject.optBoolean("session_status", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtils.d("verifySession失败");
				}
				return false;
			}
		};
		boolean ret;
		// Any exception from Execute, checked or runtime, is turned into false, so this method
		// never throws.
		try {
			ret = op.Execute(0, Constants.httpList, "verifySession");
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * 分析openId取到
	 * 
	 * @param rsp
	 * @throws ObraTixProxyApiException
	 */
	private static void parseOpenId(String rsp, User user)
			throws ObraTixProxyApiException {
		// Takes a User but is called with the UserParam from doGetBSOpenId, so UserParam is a
		// User. The checks run in order: empty text, non-object JSON, then a non-zero or missing
		// code, which throws with the server message.
		if (TextUtils.isEmpty(rsp)) {
			throw new ObraTixProxyApiException("empty response");
		}
		try {
			Object oResponse = new JSONTokener(rsp).nextValue();
			if (oResponse == null || !(oResponse instanceof JSONObject))
				throw new ObraTixProxyApiException("invalid json");
			JSONObject jObject = (JSONObject) oResponse;
			int code = jObject.optInt("code", 1);
			if (code != 0) {
				String msg = jObject.optString("message", "invalid response");
				throw new ObraTixProxyApiException(code, msg);
			}
			// optString returns "" for absent keys, so a success reply without user_id sets userID
			// to an empty string. channelUID is filled only when the caller did not supply one.
			String openId = jObject.optString("user_id");
			String channelUid = jObject.optString("channel_user_id");
			user.userID = openId;
			if (user.channelUID == null) {
				user.channelUID = channelUid;
			}
			// 服务器返回新的access token时更新渠道token
			String accesskey = jObject.optString("kupai_access_token");
			if (!TextUtils.isEmpty(accesskey) ) {
				user.channelToken = accesskey;
			}
		} catch (JSONException e) {
			throw new ObraTixProxyApiException(e);
		}
	}

	/**
	 * Fills order from the add-order reply; each copied field becomes "" when its key is absent.
	 */
	private static void parseOrderRsp(String rsp, OrderModel order)
			throws ObraTixProxyApiException {
		if (TextUtils.isEmpty(rsp)) {
			throw new ObraTixProxyApiException("empty response");
		}
		try {
			Object oResponse = new JSONTokener(rsp).nextValue();
			if (oResponse == null || !(oResponse instanceof JSONObject))
				throw new ObraTixProxyApiException("invalid json");
			JSONObject jObject = (JSONObject) oResponse;
			order.bs_trade_no = jObject.optString("order_no");
			order.return_url = jObject.optString("return_url");
			order.notify_url = jObject.optString("notify_url");
			order.channel_product_id = jObject.optString("channel_product_id");
			order.channel_money = jObject.optString("channel_money");
			
			order.vivo_accesskey = jObject.optString("vivo_accessKey");
			order.vivo_trans_no = jObject.optString("vivo_orderNumber");

			order.jinli_submit_time = jObject.optString("jinli_submit_time");
			order.meizu_createTime = jObject.optString("meizu_create_time");
			order.meizu_sign = jObject.optString("meizu_sign");
			order.anzhi_orderJsonData = jObject.optString("anzhi_orderJsonData");
			
			// The code check comes after the copies, so order already holds whatever the reply
			// carried when a non-zero or missing code raises the exception.
			int code = jObject.optInt("code", 1);
			if(code!=0){
				String msg = jObject.optString("message", "invalid response");
				throw new ObraTixProxyApiException(code, msg);
			}
		} catch (JSONException e) {
			throw new ObraTixProxyApiException(e);
		}
	}

	private static void parseTencentOrderRsp(String rsp, OrderModel order)
			throws ObraTixProxyApiException {
		if (TextUtils.isEmpty(rsp)) {
			throw new ObraTixProxyApiException("empty response");
		}

		try {
			Object oResponse = new JSONTokener(rsp).nextValue();
			if (oResponse == null || !(oResponse instanceof JSONObject))
				throw new ObraTixProxyApiException("invalid json");
			JSONObject jObject = (JSONObject) oResponse;
			int code = jObject.optInt("code", 1);
			if(code!=0){
				String msg = jObject.optString("message", "invalid response");
				throw new ObraTixProxyApiException(code, msg);
			}
			order.bs_trade_no = jObject.optString("order_no");
			order.return_url = jObject.optString("return_url");
			order.notify_url = jObject.optString("notify_url");
			order.channel_product_id = jObject.optString("channel_product_id");
			order.channel_money = jObject.optString("channel_money");
			// result defaults to -1, so the success flag on order is true only when the reply
			// explicitly carries result 0.
			order.tencent_success = jObject.optInt("result", -1) == 0;
		} catch (JSONException e) {
			throw new ObraTixProxyApiException(e);
		}

	}

	private static int parseOrderRsp(String rsp)
			throws ObraTixProxyApiException {
		if (TextUtils.isEmpty(rsp))
			throw new ObraTixProxyApiException("empty response");
		try {
			Object oResponse = new JSONTokener(rsp).nextValue();
			if (oResponse == null || !(oResponse instanceof JSONObject))
				throw new ObraTixProxyApiException("invalid json");
			JSONObject jObject = (JSONObject) oResponse;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * An empty reply or non-object JSON throws, but a JSONException is printed and mapped to -1.
	 * That is the same value as a missing result key, so callers cannot tell the two apart.
	 */
	private static int parseConsume(String rsp)
			throws ObraTixProxyApiException {
		if (TextUtils.isEmpty(rsp))
			throw new ObraTixProxyApiException("empty response");
		try {
			Object oResponse = new JSONTokener(rsp).nextValue();
			if (oResponse == null || !(oResponse instanceof JSONObject))
				throw new ObraTixProxyApiException("invalid json");
			JSONObject jObject = (JSONObject) oResponse;
			return jObject.optInt("result", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * optInt without a default returns 0 for a missing or non-numeric balance, while a parse
	 * failure returns -1. For example, {"balance":120} gives 120 and {} gives 0.
	 */
	private static int parseBalance(String rsp)
			throws ObraTixProxyApiException {
		if (TextUtils.isEmpty(rsp))
			throw new ObraTixProxyApiException("empty response");
		try {
			Object oResponse = new JSONTokener(rsp).nextValue();
			if (oResponse == null || !(oResponse instanceof JSONObject))
				throw new ObraTixProxyApiException("invalid json");
			JSONObject jObject = (JSONObject) oResponse;
			return jObject.optInt("balance");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/** 构造基本参数 **/
	private static List<BasicNameValuePair> defaultQueryParams() {
		// Builds a new list on every call, so each request can append its own pairs without
		// affecting the others. The timestamp is taken when the list is built, not when the
		// request is sent.
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("cp_id", BSGameInfo.getInstance().cpId));
		params.add(new BasicNameValuePair("app_id", BSGameInfo.getInstance().appId));
		params.add(new BasicNameValuePair("channel_id",BSGameInfo.getInstance().channelId));
		params.add(new BasicNameValuePair("udid", BSGameInfo.getInstance().udid));
		// The channel SDK version and the channel label are optional and are sent only when set on
		// BSGameInfo.
		if(BSGameInfo.getInstance().channelSdkVersion!=null){
			params.add(new BasicNameValuePair("channel_sdk_version",BSGameInfo.getInstance().channelSdkVersion));
		}
		params.add(new BasicNameValuePair("timestamp", ""+ (System.currentTimeMillis())));
		if(BSGameInfo.getInstance().LJChannelLabel != null){
			params.add(new BasicNameValuePair("lengjing_channel_label", BSGameInfo.getInstance().LJChannelLabel));
		}
		return params;
	}

	/** 将未签名的参数编码后追加到Uri **/
	private static void appendUnSignedQueryMapToUri(Map<String, String> queryMap, Uri.Builder outUri) {
		for (Map.Entry<String, String> e : queryMap.entrySet()) {
			String key = e.getKey();
			String val = e.getValue();
			try {
				val = URLEncoder.encode(val, "utf8");
			} catch (UnsupportedEncodingException e1) {
			}
			outUri.appendQueryParameter(key, val);
		}
	}

	/**
	 * Joins the values of sPara in name order and passes that string, with key, to MD5.sign. This
	 * call reorders sPara.
	 */
	public static String buildRequestMysign(List<BasicNameValuePair> sPara, String key) {
		String prestr = createLinkStringByValue(sPara);
		return MD5.sign(prestr, key);
	}

	public static String createLinkStringByValue(List<BasicNameValuePair> params) {
		// Sorting happens in place on the caller's list. Only values are joined, with no
		// separators and no names: app_id=7, user_id=u, timestamp=100, channel_token=t gives
		// "7t100u".
		Collections.sort(params, new BasicNameValuePairComparator());
		String prestr = "";
		for (int i = 0; i < params.size(); i++) {
			BasicNameValuePair pair = params.get(i);
			String key = pair.getName();
			String value = pair.getValue();
			prestr = prestr + value;
			// Names are only logged, one per pair, and are not part of the returned string.
			LogUtils.d(key);
		}
		return prestr;
	}

	static class BasicNameValuePairComparator implements
			Comparator<BasicNameValuePair> {
		public int compare(BasicNameValuePair lhs, BasicNameValuePair rhs) {
			// String.compareTo orders by UTF-16 code units, so uppercase names sort before
			// lowercase ones and "app_id" comes before "channel_token".
			return lhs.getName().compareTo(rhs.getName()); // 按key进行正序排列
		}
	}
}
