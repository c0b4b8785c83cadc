package com.obratix.android.api;

import android.text.TextUtils;

import com.obratix.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ObraTixTourist {
	public String mAccessKey = "";
	public String mNickname;
	public int mUid = 0;
	public int mCode = -1;
	public long last_login_time;
	public String avatar;
	public String s_avatar;
	public boolean is_login;
	public boolean mIsLogin = false;
	public long mLastTime = -1;

	public ObraTixTourist(String accessKey, int userId, boolean isLogin) {
		mAccessKey = accessKey;
		mUid = userId;
		mIsLogin = isLogin;
		mLastTime = System.currentTimeMillis();
		avatar = "";
		s_avatar = "";
		mNickname = "";
	}

	public ObraTixTourist(String accessKey, int userId) {
		this(accessKey, userId, false);
	}

	public ObraTixTourist() {
		this("", 0);
	}

	/**
	 * Only a JSON object is accepted. checkJSONResponse throws before any field is written, so a
	 * failed response leaves the fields unchanged, and after success mCode is always 0.
	 */
	public void parseJSON(String data) throws ObraTixExceptionCode {
		try {
			LogUtils.d("ObraTixTourist", data);
			Object oResponse = new JSONTokener(data).nextValue();
			if (oResponse != null && oResponse instanceof JSONObject) {
				JSONObject jObject = (JSONObject) oResponse;
				checkJSONResponse(jObject);

				this.mAccessKey = jObject.optString("access_key");
				this.mUid = jObject.optInt("uid");
				this.mCode = jObject.optInt("code");

			} else {
				throw new ObraTixExceptionCode("invalid json");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ObraTixExceptionCode(e);
		}
	}

	/**
	 * parse the bilibili tourist user account info
	 * 
	 * @param jsonContent
	 * @throws ObraTixExceptionCode
	 */
	public void parseTouristInfoResponse(String jsonContent)
			throws ObraTixExceptionCode {
		// Null and "" both fail here, before any parsing.
		if (TextUtils.isEmpty(jsonContent)) {
			throw new ObraTixExceptionCode("empty response");
		}
		try {
			final Object oResponse = new JSONTokener(jsonContent).nextValue();
			if (oResponse != null && oResponse instanceof JSONObject) {
				JSONObject jObject = (JSONObject) oResponse;
				checkJSONResponse(jObject);
				// uid is read as a string. If it is missing or not numeric, Integer.parseInt
				// throws NumberFormatException, which is not wrapped here.
				mUid = Integer.parseInt(jObject.optString("uid"));
				avatar = jObject.optString("face");
				s_avatar = jObject.optString("s_face");

			} else {
				throw new ObraTixExceptionCode("invalid json");
			}
		} catch (JSONException e) {
			throw new ObraTixExceptionCode(e);
		}
	}

	public static void checkJSONResponse(JSONObject jObject)
			throws ObraTixExceptionCode {
		// A missing "code" counts as -1, so only an explicit 0 passes. The thrown exception keeps
		// the whole object in newConfig.
		int code = jObject.optInt("code", -1);
		if (code != 0) {
			String message = jObject.optString("message", "invalid response");
			throw new ObraTixExceptionCode(code, message, jObject);
		}
	}

}
