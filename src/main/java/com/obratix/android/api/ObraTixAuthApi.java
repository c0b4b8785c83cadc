/*
 * Implements the account API over one shared Apache HttpClient. Each call builds a
 * BSGameAuthOperation whose doRequest posts a UTF-8 form, or GETs an image, at a path joined to a
 * base URL. Execute or ExecuteThrowException runs that operation over the list from netList,
 * starting at index 0, and ObraTixAuth parses the answer text. netList loads the config file into
 * apiConfig before the first request. callGetConfig stores the server's config there, and
 * callGetCaptcha copies the client's cookies into CaptchaCookies.
 */
package com.obratix.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obratix.android.api.asynchttp.HTTPFobiddenException;
import com.obratix.android.model.CollectDefine;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.Coupon;
import com.obratix.android.model.Notice;
import com.obratix.android.model.ParamDefine;
import com.obratix.android.utils.CaptchaCookies;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account server's client. Every call posts a form to one path under the base URLs of
 * apiConfig, trying each in turn (BSGameAuthOperation), and parses the answer with ObraTixAuth.
 */
public class ObraTixAuthApi implements IBSGameSdkAuthApi {

	/**
	 * This is shared static state, read and written by netList, callGetConfig and
	 * ObraTixAgreementActivity.
	 */
	public static BSAuthApiConifg apiConfig = BSAuthApiConifg.sharedConfig();

	/** One client for every call, so the captcha's session cookie goes with the request it is for. */
	static final DefaultHttpClient client = newClient();
	/**
	 * Read and set only under the class lock in netList. GameHost resets it through reflection.
	 */
	private static boolean configLoaded = false;

	public ObraTixAuthApi() {
	}

	private static DefaultHttpClient newClient() {
		HttpParams params = new BasicHttpParams();
		// 10 seconds to connect and 20 seconds of silence while reading; either timeout surfaces
		// as an IOException.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe connection manager lets several background calls use this one client at
		// once.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/** The base URLs; those of obratix-config.ini join the built-in ones before the first request. */
	static synchronized LinkedList<String> netList(Context context) {
		// Because netList is synchronized, concurrent first calls load the config only once.
		if (!configLoaded) {
			apiConfig.loadConfig(context);
			configLoaded = true;
		}
		return apiConfig.currentNetList();
	}

	static String join(String base, String path) {
		return base.endsWith("/") ? base + path : base + "/" + path;
	}

	/** Executes on the shared client: 403 is a refusal, any other status but 200 a failed server. */
	static HttpEntity answer(HttpUriRequest request) throws HttpException, IOException, HTTPFobiddenException {
		HttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_OK) {
			return response.getEntity();
		}
		// Aborting releases the connection of a response whose entity is never read, so the pooled
		// connection is freed.
		request.abort();
		if (status == HttpStatus.SC_FORBIDDEN) {
			throw new HTTPFobiddenException(response.getStatusLine().toString());
		}
		// For example, a 500 ends here with the status line as the message.
		throw new HttpException(response.getStatusLine().toString());
	}

	static Bitmap bitmap(HttpUriRequest request) throws HttpException, IOException, HTTPFobiddenException {
		byte[] bytes = EntityUtils.toByteArray(answer(request));
		// decodeByteArray returns null when the bytes are not an image, so callers can receive a
		// null Bitmap.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Posts params as they are to path under each base URL in turn. */
	static BSGameAuthOperation<String> post(final String path, final Map<String, String> params) {
		// Nothing is sent until Execute calls doRequest with a base URL. The form is rebuilt from
		// the same map for each URL tried.
		return new BSGameAuthOperation<String>() {
			@Override
			public String doRequest(String url) throws ObraTixExceptionCode, HttpException, IOException {
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> param : params.entrySet()) {
					form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				}
				HttpPost post = new HttpPost(join(url, path));
				post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
				// Only a 200 answer reaches this point; it is read whole as UTF-8 text.
				String rsp = EntityUtils.toString(answer(post), "UTF-8");
				LogUtils.d(path, rsp);
				return rsp;
			}
		};
	}

	/** Posts the game's common params and the given name/value pairs. */
	private static BSGameAuthOperation<String> post(String path, String... pairs) {
		// Common fields go in first, then the caller's pairs, which replace a common field with
		// the same key. An odd trailing item is dropped.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(ParamDefine.MERCHANT_ID, CoreModel.merchantId);
		params.put(CollectDefine.APP_ID, CoreModel.appId);
		params.put(CollectDefine.SERVER_ID, CoreModel.serverId);
		params.put(ParamDefine.CHANNEL_ID, CoreModel.channel);
		params.put(ParamDefine.platform, CoreModel.platform);
		params.put(CollectDefine.UDID, CoreModel.udid);
		params.put(ParamDefine.VERSION, CoreModel.sdk_ver);
		// The timestamp is taken once, when the operation is built, so every base URL tried sends
		// the same value.
		params.put(ParamDefine.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return post(path, params);
	}

	/**
	 * Login answers also carry the account's name and avatars, those of a not yet activated account
	 * (code 500001, already accepted by the login parsers) too: the welcome screen shows them after activation.
	 */
	private static ObraTixAuth withMyInfo(ObraTixAuth auth, String rsp) throws ObraTixExceptionCode {
		try {
			JSONObject json = ObraTixAuth.checkIsJSONObject(rsp);
			// uname falls back to mMid as the parser left it. face and s_face default to "" when
			// absent.
			auth.mUName = json.optString("uname", auth.mMid);
			auth.mAvatar = json.optString("face");
			auth.mBig_Avatar = json.optString("s_face");
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
		return auth;
	}

	@Override
	public Bitmap callGetCaptcha(Context context) throws ObraTixExceptionCode {
		// This is a plain GET without a form, so the captcha request carries none of the common
		// params.
		Bitmap bmp = new BSGameAuthOperation<Bitmap>() {
			@Override
			public Bitmap doRequest(String url) throws ObraTixExceptionCode, HttpException, IOException {
				return bitmap(new HttpGet(join(url, "api/client/captcha")));
			}
		}.Execute(0, netList(context));
		// the server keeps the captcha's text under this session cookie
		CaptchaCookies.cookies = client.getCookieStore().getCookies();
		return bmp;
	}

	@Override
	public Bitmap callGetBitMap4Url(Context context, String url) throws ObraTixExceptionCode {
		try {
			// The full url bypasses netList: there is one try and no fallback URL. Both network
			// exceptions become the same ObraTixExceptionCode message.
			return bitmap(new HttpGet(url));
		} catch (HttpException e) {
			LogUtils.printExceptionStackTrace(e);
			throw new ObraTixExceptionCode("请检查网络");
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
			throw new ObraTixExceptionCode("请检查网络");
		}
	}

	@Override
	public void callGetConfig(Context context) throws ObraTixExceptionCode, HttpException, IOException {
		// With ExecuteThrowException, network failures can reach the caller as HttpException or
		// IOException, matching this method's throws clause.
		String rsp = post("api/client/config").ExecuteThrowException(0, netList(context));
		try {
			JSONObject json = ObraTixAuth.checkIsJSONObject(rsp);
			// setConfig is only reached when checkJSONResponse does not throw. Malformed JSON
			// becomes ObraTixExceptionCode below.
			ObraTixAuth.checkJSONResponse(json);
			apiConfig.setConfig(json, context);
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	@Override
	public Notice callGetNotice(Context context) throws ObraTixExceptionCode {
		return ObraTixAuth.parseGetNoticeResponse(context, post("api/client/notice").Execute(0, netList(context)));
	}

	@Override
	public void callPhoneCaptcha(Context context, String tel, String country_id, String captcha, String reset_pwd)
			throws ObraTixExceptionCode {
		ObraTixAuth.parseVoidResponse(post("api/client/sms", "tel", tel, "country_id", country_id, "captcha", captcha,
				"reset_pwd", reset_pwd).Execute(0, netList(context)));
	}

	@Override
	public boolean callResetPwd(Context context, String tel, String country_id, String captcha, String pwd)
			throws ObraTixExceptionCode {
		return ObraTixAuth.parseBooleanResponse(post("api/client/reset_pwd", "tel", tel, "country_id", country_id,
				"captcha", captcha, "password", pwd).Execute(0, netList(context)));
	}

	@Override
	public void callGetCountry(Context context) throws ObraTixExceptionCode {
		new ObraTixAuth().parseGetCountry(context, post("api/client/country").Execute(0, netList(context)));
	}

	@Override
	public String callPhoneRegister(Context context, String tel, String country_id, String nickname, String captcha,
			String password) throws ObraTixExceptionCode {
		return new ObraTixAuth().parseRegisterResponse(context, post("api/client/reg_tel", "tel", tel, "country_id",
				country_id, "nickname", nickname, "captcha", captcha, "password", password).Execute(0, netList(context)));
	}

	@Override
	public String callRegister(Context context, String username, String captcha, String password)
			throws ObraTixExceptionCode {
		return new ObraTixAuth().parseRegisterResponse(context, post("api/client/reg", "username", username,
				"captcha", captcha, "password", password).Execute(0, netList(context)));
	}

	@Override
	public ObraTixAuth callPhoneLogin(Context context, String username, String password, String captcha)
			throws ObraTixExceptionCode, HttpException, IOException {
		String rsp = post("api/client/login", "username", username, "password", password, "captcha", captcha)
				.ExecuteThrowException(0, netList(context));
		ObraTixAuth auth = new ObraTixAuth();
		// The parser takes the session fields first. withMyInfo then reads the same text again for
		// the name and avatars.
		auth.parseLoginResponse(rsp);
		return withMyInfo(auth, rsp);
	}

	@Override
	public ObraTixAuth callActivate(Context context, String access_token, String activation)
			throws ObraTixExceptionCode {
		ObraTixAuth auth = new ObraTixAuth();
		auth.parseActivateResponse(post("api/client/activate", "access_key", access_token, "activation", activation)
				.Execute(0, netList(context)));
		return auth;
	}

	@Override
	public ObraTixAuth callRefreshToken(Context context, String access_token)
			throws ObraTixExceptionCode, HttpException, IOException {
		String rsp = post("api/client/refresh_token", "access_key", access_token).ExecuteThrowException(0,
				netList(context));
		ObraTixAuth auth = new ObraTixAuth();
		auth.parseRefreshTokenResponse(rsp);
		// the parser takes only the expiry: the new token and the uid are read here
		try {
			// optString gives "" for a missing key, so an answer without access_key or uid leaves
			// these fields empty rather than null.
			JSONObject json = ObraTixAuth.checkIsJSONObject(rsp);
			auth.mAccessKey = json.optString("access_key");
			auth.mMid = json.optString("uid");
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
		return auth;
	}

	@Override
	public ObraTixAuth callGetMyInfo(Context context, String access_key)
			throws ObraTixExceptionCode, HttpException, IOException {
		ObraTixAuth auth = new ObraTixAuth();
		auth.parseMyInfoResponse(post("api/client/myinfo", "access_key", access_key).ExecuteThrowException(0,
				netList(context)));
		// the answer names no token: the one asked with is still good
		auth.mAccessKey = access_key;
		return auth;
	}

	@Override
	public Coupon getCoupon(Context context, String uid, String nickname, int type)
			throws ObraTixExceptionCode, HttpException, IOException {
		// coupon_type is sent as decimal text, so type 2 goes as "2".
		return ObraTixAuth.parseGetCouponResponse(context, post("api/client/coupon", "uid", uid, "nickname", nickname,
				"coupon_type", String.valueOf(type)).ExecuteThrowException(0, netList(context)));
	}

	@Override
	public void verifyCoupon(Context context, String mid, String coupon_no) throws ObraTixExceptionCode {
		ObraTixAuth.parseVerifyCouponResponse(context, post("api/client/coupon_verify", "uid", mid, "coupon_no",
				coupon_no).Execute(0, netList(context)));
	}

	@Override
	public ObraTixAuth callTouristLogin(Context context, String captcha) throws ObraTixExceptionCode {
		// This uses Execute, since its signature declares only ObraTixExceptionCode. The answer is
		// read twice, as in the phone login.
		String rsp = post("api/client/tourist", "captcha", captcha).Execute(0, netList(context));
		ObraTixAuth auth = new ObraTixAuth();
		auth.parseTouristLoginResponse(rsp);
		return withMyInfo(auth, rsp);
	}

	@Override
	public ObraTixAuth callRenewToken(Context context, String access_token)
			throws ObraTixExceptionCode, HttpException, IOException {
		String rsp = post("api/client/renew_token", "access_key", access_token).ExecuteThrowException(0,
				netList(context));
		ObraTixAuth auth = new ObraTixAuth();
		// A renew answer is handled like a login: the parser first, then the name and avatars from
		// the same text.
		auth.parseRenewResponse(rsp);
		return withMyInfo(auth, rsp);
	}

	@Override
	public boolean callTouristBind(Context context, String tel, String country_id, String captcha, String access_key,
			String pwd) throws ObraTixExceptionCode {
		return ObraTixAuth.parseBooleanResponse(post("api/client/tourist_bind", "tel", tel, "country_id", country_id,
				"captcha", captcha, "access_key", access_key, "password", pwd).Execute(0, netList(context)));
	}

	@Override
	public String[] buildOrder(Context context, String access_token, String uid, String mid, String username,
			String role, String out_trade_no, String total_fee, String game_money, String subject, String item_desc,
			String extension_info) throws ObraTixExceptionCode {
		// All order fields go out as text exactly as the game gave them. total_fee and game_money
		// are neither checked nor converted here.
		return new ObraTixAuth().parseBuildOrderResponse(post("api/client/order", "access_key", access_token, "uid",
				uid, "mid", mid, "username", username, "role", role, "out_trade_no", out_trade_no, "total_fee",
				total_fee, "game_money", game_money, "subject", subject, "item_desc", item_desc, "extension_info",
				extension_info).Execute(0, netList(context)));
	}

	@Override
	public void notifyZone(Context context, String uid, String access_token, String server_id, String server_name,
			String role_id, String role_name) throws ObraTixExceptionCode {
		// The zone notice uses Execute, so network failures reach the caller only as
		// ObraTixExceptionCode.
		ObraTixAuth.parseVoidResponse(post("api/client/notify_zone", "uid", uid, "access_key", access_token,
				"server_id", server_id, "server_name", server_name, "role_id", role_id, "role_name", role_name)
				.Execute(0, netList(context)));
	}
}
