/*
 * Gathers build, telephony and display facts into a JSON object for the context given at
 * construction. getVal rebuilds that whole object on each call and returns the value of one key as
 * a string. If any step throws, no more keys are added, but the keys added so far are still
 * returned. The result is logged before it is returned.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.URLEncoder;

import org.json.JSONObject;

public class DeviceInfo {

    private Context mContext = null;

    public DeviceInfo(Context c) {
        mContext = c;
    }

    /**
     * Returns an empty string when the key is absent or any exception occurs, because getString
     * throws for a missing key.
     */
    public String getVal(String key) {
        String s = "";
        try {
            JSONObject info = getDeviceInfo();
            s = info.getString(key);
        } catch (Exception e) {
        }
        return s;
    }

    public JSONObject getDeviceInfo() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        JSONObject json = new JSONObject();
        try {

            json.put("brand", android.os.Build.BRAND);
            json.put("model", android.os.Build.MODEL);
            json.put("sdk", android.os.Build.VERSION.SDK_INT);
            json.put("release", android.os.Build.VERSION.RELEASE);

            // Values that may be null go through translateNullValue so they are stored as empty
            // strings, because JSONObject.put removes the key when the value is null.
            json.put("SoftwareVersion", translateNullValue(tm.getDeviceSoftwareVersion()));// 获取软件版本
            json.put("Line1Number", translateNullValue(tm.getLine1Number()));// 获取该设备电话号码
            json.put("NetworkCountryIso", tm.getNetworkCountryIso());// 已注册的用户网络国别代码
            json.put("NetworkOperator", tm.getNetworkOperator());// 网络运营商代码(MCC+MNC)
            // The operator name is URL-encoded as UTF-8, while the SIM operator name below is
            // stored unencoded.
            json.put("NetworkOperatorName", URLEncoder.encode(tm.getNetworkOperatorName(), "UTF-8"));// 网络运营商的名字。
            json.put("NetworkType", String.valueOf(tm.getNetworkType()));// 获取网络类型
            json.put("PhoneType", String.valueOf(tm.getPhoneType()));// 获取手机类型
            json.put("SimCountryIso", tm.getSimCountryIso());// Sim卡运营商国家代码。
            json.put("SimOperator", tm.getSimOperator());// Sim卡运营商代码(MCC+MNC)
            json.put("SimOperatorName", tm.getSimOperatorName());// 获取Sim卡运营商名称。
            json.put("SimSerialNumber", translateNullValue(tm.getSimSerialNumber()));// Sim卡序列号
            json.put("SimState", "" + tm.getSimState());// SIM卡的状态
            json.put("imsi", translateNullValue(tm.getSubscriberId()));
            json.put("imei", translateNullValue(tm.getDeviceId()));

            // Known subscriber-ID prefixes are mapped to carrier labels, and a null subscriber ID
            // gives UNKNOW. An unmatched prefix leaves providersName null, so the put below stores
            // nothing for that key.
            String providersName = null;
            if (null != tm.getSubscriberId()) {
                if (tm.getSubscriberId().startsWith("46000") || tm.getSubscriberId().startsWith("46002")) {
                    providersName = "CHINA_MOBILE";
                } else if (tm.getSubscriberId().startsWith("46001")) {
                    providersName = "CHINA_UNICOM";
                } else if (tm.getSubscriberId().startsWith("46003")) {
                    providersName = "CHINA_TELCOM";
                }
            } else {
                providersName = "UNKNOW";
            }
            json.put("ProvidersName ", providersName);

            json.put("VoiceMailNumber", translateNullValue(tm.getVoiceMailNumber()));// 获取语音邮件号码

            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            if (displayMetrics != null) {
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                // The smaller side is written first so rotation does not change the value: a
                // 1080x1920 screen at 480 dpi gives 1080*1920*480 either way.
                json.put("Display", String.valueOf(Math.min(width, height)) + "*" + Math.max(width, height) + "*" + displayMetrics.densityDpi);
            }

        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        LogUtils.d("head:" + json.toString());
        return json;
    }

    private String translateNullValue(String value) {
        return value == null ? "" : value;
    }
}
