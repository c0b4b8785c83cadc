/*
 * Collects build, telephony and display facts for the given Context into one JSONObject. getVal
 * rebuilds the whole object on every call and returns one key from it.
 */
package com.obratix.android.uo.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.obratix.android.utils.LogUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DeviceInfo {

	private Context mContext = null;

	public DeviceInfo(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * 获取设备对应信息的值
	 */
	public String getVal(String key) {
		// Returns "" when the key is absent or anything throws, and the exception is discarded.
		String val = "";
		try {
			JSONObject deviceInfo = this.getDeviceInfo();
			val = deviceInfo.getString(key);
		} catch (Exception e) {
		}
		return val;
	}

	/**
	 * 获取设备信息
	 */
	public JSONObject getDeviceInfo() {
		TelephonyManager tm = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		JSONObject json = new JSONObject();
		// A single try covers every put, so an exception from any getter, such as a
		// SecurityException, stops the filling. The keys already put stay in, and the partial
		// object is still logged and returned.
		try {
			json.put("brand", Build.BRAND);// 品牌
			json.put("model", Build.MODEL);// type
			json.put("sdk", Build.VERSION.SDK_INT);// sdk
			json.put("release", Build.VERSION.RELEASE);// 版本
			// translateNullValue is needed because org.json removes a key when given a null value,
			// while "" keeps the key present.
			json.put("SoftwareVersion", translateNullValue(tm.getDeviceSoftwareVersion()));// 获得设备的软件版本号
			json.put("Line1Number", translateNullValue(tm.getLine1Number()));// 手机号码
			json.put("NetworkCountryIso", tm.getNetworkCountryIso());// 获得ISO标准国家代码，供应商提供的
			json.put("NetworkOperator", tm.getNetworkOperator());// 获得MCC+MNC代码
			json.put("NetworkOperatorName", URLEncoder.encode(tm.getNetworkOperatorName(),"UTF-8"));// 获得供应商的名字；
			json.put("NetworkType", String.valueOf(tm.getNetworkType()));// DATA网络种类
			json.put("PhoneType", String.valueOf(tm.getPhoneType()));// 获得Phone 种类
			json.put("SimCountryIso", tm.getSimCountryIso());// 获得ISO标准国家代码，供应商提供的
			json.put("SimOperator", tm.getSimOperator());// 获得MCC + MNC代码
			json.put("SimOperatorName", tm.getSimOperatorName());// 获得供应商的名字
			json.put("SimSerialNumber", translateNullValue(tm.getSimSerialNumber()));// 获得SIM 卡的序号
			json.put("SimState", "" + tm.getSimState());// 获得SIM 卡的状态
			json.put("imsi", translateNullValue(tm.getSubscriberId()));
			json.put("imei", translateNullValue(tm.getDeviceId()));
			// "UNKNOW" stays when the subscriber id is null or matches none of the prefixes. The
			// prefixes are tested in order and the first match wins.
			String ProvidersName = "UNKNOW";
			if (tm.getSubscriberId() != null) {
				if (tm.getSubscriberId().startsWith("46000")  || tm.getSubscriberId().startsWith("46002")) {
					ProvidersName = "CHINA_MOBILE";
				} else if (tm.getSubscriberId().startsWith("46001")) {
					ProvidersName = "CHINA_UNICOM";
				} else if (tm.getSubscriberId().startsWith("46003")) {
					ProvidersName = "CHINA_TELCOM";
				}
			}
			json.put("ProvidersName ", ProvidersName);//供应商的名字
			json.put("VoiceMailNumber", translateNullValue(tm.getVoiceMailNumber()));
			DisplayMetrics displayMetrics = this.mContext
					.getResources().getDisplayMetrics();
			if (displayMetrics != null) {
				int height = displayMetrics.heightPixels;
				int width = displayMetrics.widthPixels;
				// The shorter side is written first, so orientation doesn't change the result. For
				// example, 1920 wide, 1080 high at 480 dpi gives "1080*1920*480".
				int min = width > height ? height : width;
				int max = width < height ? height : width;
				json.put("Display", min + "*" + max + "*" + displayMetrics.densityDpi);
			}

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		LogUtils.d("head:" + json.toString());
		return json;
	}

	/**
	 * 转化值为空，转为转为空字符串
	 */
	private String translateNullValue (String value) {
		// Non-null values are returned unchanged.
		if (value == null) {
			value = "";
		}
		return value;
	}
}
