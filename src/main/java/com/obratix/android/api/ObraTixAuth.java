/*
 * Turns JSON response strings from the account service into Java state: login, renew, profile, RSA
 * key, order, register, country, coupon and notice replies. Most parsers first call
 * checkIsJSONObject to reject empty or non-object text, then checkJSONResponse to demand a code of
 * 0, and wrap any JSONException in ObraTixExceptionCode. Instance parsers fill the public fields
 * of one ObraTixAuth, while static ones return a value or nothing. The merge methods rebuild an
 * instance from cached user parcelables, and parseRegisterResponse and parseGetCountry also write
 * to shared stores outside the object.
 */
package com.obratix.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.model.Country;
import com.obratix.android.model.Coupon;
import com.obratix.android.model.Notice;
import com.obratix.android.model.RSAModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.AreaDefault;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ObraTixAuth {
	/**
	 * User id as text; the login, renew and profile parsers take it from the uid key, and the
	 * cache merges take it from an int.
	 */
	public String mMid;
	public String mAccessKey;
	/**
	 * Expiry kept as a string; a missing key falls back to a fixed default that differs between
	 * the normal and tourist logins.
	 */
	public String mExpires;

	public String mUName;
	public String mAvatar;
	public String mBig_Avatar;

	/**
	 * False only when a login or renew reply carries E_GAME_NOT_ACTIVEABLE, or a cached activation
	 * string is anything other than true in any letter case.
	 */
	public boolean mActivate;

	/**
	 * Set only by parseRSAResponse, and only after a non-empty key has been read.
	 */
	public RSAModel mRsa;
	public Coupon mCoupon;

	public Notice mNotice;

	public static void parseVoidResponse(String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	/**
	 * Returns true on success and throws on any failure, so it never yields false.
	 */
	public static boolean parseBooleanResponse(String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
		return true;
	}

	/**
	 * Does not use checkJSONResponse, because E_GAME_NOT_ACTIVEABLE must also be accepted. The id,
	 * key and expiry are stored before the code is checked, so a reply with an error code still
	 * overwrites them before the throw.
	 */
	public void parseLoginResponse(String rsp) throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);

			this.mMid = jObject.optString("uid");
			this.mAccessKey = jObject.optString("access_key");
			this.mExpires = jObject.optString("expires", "1449716572000");
			int code = jObject.optInt("code", -1);
			// A missing code becomes -1 and lands in the throwing branch; code 0 sets mActivate to
			// true, E_GAME_NOT_ACTIVEABLE sets it to false.
			if (code == 0 || code == ObraTixExceptionCode.E_GAME_NOT_ACTIVEABLE) {
				this.mActivate = code != ObraTixExceptionCode.E_GAME_NOT_ACTIVEABLE;
			} else {
				String msg = jObject.optString("message", "invalid response");
				throw new ObraTixExceptionCode(code, msg, jObject);
			}
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	public void parseTouristLoginResponse(String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);

			this.mMid = jObject.optString("uid");
			this.mAccessKey = jObject.optString("access_key");
			this.mExpires = jObject.optString("expires", "4607251200000");
			// A server value of -1 is replaced by the same default used when the key is absent.
			if (mExpires.equals("-1")) {
				mExpires = "4607251200000";
			}
			int code = jObject.optInt("code", -1);
			if (code == 0 || code == ObraTixExceptionCode.E_GAME_NOT_ACTIVEABLE) {
				this.mActivate = code != ObraTixExceptionCode.E_GAME_NOT_ACTIVEABLE;
			} else {
				String msg = jObject.optString("message", "invalid response");
				throw new ObraTixExceptionCode(code, msg, jObject);
			}
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	public void parseRSAResponse(String rsp) throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);

			String rsa_key = jObject.optString("rsa_key");
			// checkJSONResponse has already passed, so the code read here is 0 and the exception
			// carries code 0 with the server message.
			if (TextUtils.isEmpty(rsa_key)) {
				int code = jObject.optInt("code", -1);
				String msg = jObject.optString("message", "invalid response");
				throw new ObraTixExceptionCode(code, msg, jObject);
			} else {
				RSAModel rsa = new RSAModel();

				// Only the PEM header and footer are removed and the ends trimmed; any line breaks
				// inside the key are kept.
				rsa_key = rsa_key.replace("-----BEGIN PUBLIC KEY-----", "")
						.replace("-----END PUBLIC KEY-----", "").trim();
				rsa.rsa_key = rsa_key;
				rsa.hash = jObject.optString("hash");
				rsa.timestamp = jObject.optInt("timestamp");
				this.mRsa = rsa;
			}
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	public void parseMyInfoResponse(String rsp) throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);

			this.mMid = jObject.optString("uid");
			// If uname is absent, the display name falls back to the uid just read.
			this.mUName = jObject.optString("uname", this.mMid);
			this.mAvatar = jObject.optString("face");
			this.mBig_Avatar = jObject.optString("s_face");

		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	public void parseActivateResponse(String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);

			this.mActivate = true;
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	/**
	 * Returns a two-element array, cashier URL first and order number second; either is an empty
	 * string when its key is missing.
	 */
	public String[] parseBuildOrderResponse(String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);

			String url = jObject.optString("cashier_url");
			String order_no = jObject.optString("order_no");
			return new String[] { url, order_no };
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}

	}

	public void parseRefreshTokenResponse(String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);
			this.mExpires = jObject.optString("expires", "1449716572000");

		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	/**
	 * Unlike parseLoginResponse, the code is checked before any field is written, so a rejected
	 * reply leaves the id, key and expiry as they were.
	 */
	public void parseRenewResponse(String rsp) throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			// 500001 is accepted too, but marks the account as not activated
			int code = jObject.optInt("code", -1);
			if (code == 0 || code == ObraTixExceptionCode.E_GAME_NOT_ACTIVEABLE) {
				this.mActivate = code != ObraTixExceptionCode.E_GAME_NOT_ACTIVEABLE;
			} else {
				String msg = jObject.optString("message", "invalid response");
				throw new ObraTixExceptionCode(code, msg, jObject);
			}
			this.mMid = jObject.optString("uid");
			this.mAccessKey = jObject.optString("access_key");
			this.mExpires = jObject.optString("expires", "1449716572000");
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	/**
	 * getString throws JSONException when uid is missing. A uid that is not numeric makes
	 * Integer.valueOf throw NumberFormatException, which is not wrapped. On success the cached
	 * user record is read, its uid replaced, and the record written back.
	 */
	public String parseRegisterResponse(Context context, String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);
			String uid = jObject.getString("uid");
			UserModel userModel = new UserModel(context);
			UserParcelable userP = userModel.getUserinfo();
			userP.uid = Integer.valueOf(uid);
			new UserModel(context).putUserinfo(userP);
			return uid;
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	public void parseGetCountry(Context context, String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);
			// countryList is itself a JSON string, so it is parsed a second time to reach its list
			// array.
			String countryList = jObject.getString("countryList");
			JSONArray list = new JSONObject(countryList).getJSONArray("list");
			List<Country> countries = new ArrayList<Country>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				int id = obj.getInt("id");
				String cname = obj.getString("cname");
				int country_id = obj.getInt("country_id");
				Country country = new Country(id, cname, country_id);
				countries.add(country);
			}
			// An empty list leaves the shared AreaDefault.mCountries unchanged, so a reply with no
			// countries does not clear the previously loaded ones.
			if (countries != null && countries.size() > 0) {
				AreaDefault.mCountries.clear();
				AreaDefault.mCountries.addAll(countries);
			}
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	/**
	 * Returns null when has_coupon is not 1, when coupon_no is empty, or when any required key is
	 * missing. A JSONException is not rethrown, but a nonzero code still throws through
	 * checkJSONResponse.
	 */
	public static Coupon parseGetCouponResponse(Context context, String rsp)
			throws ObraTixExceptionCode {
		Coupon coupon = null;
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);
			int hasCoupon = jObject.getInt("has_coupon");
			String coupon_no = jObject.getString("coupon_no");
			if (hasCoupon == 1 && !TextUtils.isEmpty(coupon_no)) {
				String title = jObject.getString("title");
				String item_name = jObject.getString("item_name");
				String item_desc = jObject.getString("item_desc");
				int coupon_status = jObject.getInt("coupon_status");
				String used_begin_time = jObject.getString("used_begin_time");
				String used_end_time = jObject.getString("used_end_time");
				coupon = new Coupon(coupon_no, title, item_name, item_desc,
						coupon_status, used_begin_time, used_end_time);
			}
		} catch (JSONException e) {

		}
		return coupon;
	}

	public static void parseVerifyCouponResponse(Context context, String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	public static Notice parseGetNoticeResponse(Context context, String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);

			// checkJSONResponse already demanded code 0, so the code passed to Notice is always 0;
			// missing numeric keys become 0 and missing strings become empty.
			int code = jObject.optInt("code");
			String message = jObject.optString("message");
			int open_login = jObject.optInt("open_login");
			int has_notice = jObject.optInt("has_notice");
			String title = jObject.optString("title");
			int type = jObject.optInt("type");
			String image_url = jObject.optString("image_url");
			String content = jObject.optString("content");
			long start_time = jObject.optLong("start_time");
			long end_time = jObject.optLong("end_time");

			return new Notice(code, message, open_login, has_notice,
					title, type, image_url, content, start_time, end_time);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ObraTixExceptionCode(e);
		}
	}

	/**
	 * Copies only the display name and both avatars; the id, key, expiry and activation of this
	 * instance stay unchanged.
	 */
	public void mergeMyInfo(ObraTixAuth myInfo) {
		this.mUName = myInfo.mUName;
		this.mAvatar = myInfo.mAvatar;
		this.mBig_Avatar = myInfo.mBig_Avatar;
	}

	/**
	 * Uses the cached nickname as the name, whereas mergeMyUserinfoCacheWithUser uses the
	 * username. A null activation is written back into the parcelable as true, so the cached
	 * object is changed as well.
	 */
	public static ObraTixAuth mergeMyUserinfoCache(UserParcelable up) {
		ObraTixAuth auth = new ObraTixAuth();
		auth.mMid = String.valueOf(up.uid);
		auth.mAccessKey = up.access_token;
		auth.mExpires = String.valueOf(up.expire_in);
		auth.mUName = up.nickname;
		auth.mAvatar = up.avatar;
		auth.mBig_Avatar = up.s_avatar;
		if (up.activation == null) {
			up.activation = "true";
		}
		// Boolean.valueOf is true only for the text true in any letter case; any other value, such
		// as yes, gives false.
		auth.mActivate = Boolean.valueOf(up.activation);
		return auth;
	}

	public static ObraTixAuth mergeMyUserinfoCacheWithUser(UserParcelable up) {
		ObraTixAuth auth = new ObraTixAuth();
		auth.mMid = String.valueOf(up.uid);
		auth.mAccessKey = up.access_token;
		auth.mExpires = String.valueOf(up.expire_in);
		auth.mUName = up.username;
		auth.mAvatar = up.avatar;
		auth.mBig_Avatar = up.s_avatar;

		if (up.activation == null) {
			up.activation = "true";
		}
		auth.mActivate = Boolean.valueOf(up.activation);
		return auth;
	}

	public static ObraTixAuth mergeTouristUserinfoCacheWithUser(
			TouristUserParceable up) {
		ObraTixAuth auth = new ObraTixAuth();
		auth.mMid = String.valueOf(up.uid);
		auth.mAccessKey = up.access_token;
		auth.mExpires = String.valueOf(up.expire_in);
		auth.mUName = up.nickname;
		auth.mAvatar = up.avatar;
		auth.mBig_Avatar = up.s_avatar;

		if (up.activation == null) {
			up.activation = "true";
		}
		auth.mActivate = Boolean.valueOf(up.activation);
		return auth;
	}

	/**
	 * A missing code reads as -1 and so also throws, with the message invalid response unless the
	 * reply supplies one.
	 */
	public static void checkJSONResponse(JSONObject jObject)
			throws ObraTixExceptionCode {
		int code = jObject.optInt("code", -1);
		if (code == 0)
			return;
		String msg = jObject.optString("message", "invalid response");
		throw new ObraTixExceptionCode(code, msg, jObject);
	}

	public static String parseResponse4Water(String rsp)
			throws ObraTixExceptionCode {
		try {
			JSONObject jObject = checkIsJSONObject(rsp);
			checkJSONResponse(jObject);
			return jObject.optString("key");
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	public static JSONObject checkIsJSONObject(String rsp) throws JSONException,
			ObraTixExceptionCode {
		if (TextUtils.isEmpty(rsp)) {
			throw new ObraTixExceptionCode(ObraTixExceptionCode.E_RESPONSE_EMPTY);
		}
		// nextValue returns whatever the text starts with. A top-level array or a bare value is
		// rejected below with E_JSON_RESOLVE_ERROR, whose message has the raw response appended.
		// Malformed text throws JSONException, which callers wrap.
		Object oResponse = new JSONTokener(rsp).nextValue();
		if (oResponse != null && (oResponse instanceof JSONObject)) {
			return (JSONObject) oResponse;
		} else
			throw new ObraTixExceptionCode(ObraTixExceptionCode.E_JSON_RESOLVE_ERROR,
					ObraTixExceptionCode.getErrorMessage(ObraTixExceptionCode.E_JSON_RESOLVE_ERROR) + rsp);
	}

	@Override
	public String toString() {
		return "ObraTixAuth [mMid=" + mMid + ", mAccessKey=" + mAccessKey
				+ ", mExpires=" + mExpires + ", mUName=" + mUName
				+ ", mAvatar=" + mAvatar + ", mBig_Avatar=" + mBig_Avatar
				+ ", mActivate=" + mActivate + ", mRsa=" + mRsa + ", mCoupon="
				+ mCoupon + ", mNotice=" + mNotice + "]";
	}

}
