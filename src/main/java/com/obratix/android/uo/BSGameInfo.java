/*
 * Holds the game and channel settings read from the app manifest's meta-data, as a single instance
 * that loadFromManifest creates and getInstance returns. loadFromManifest must run before any
 * getInstance call, and each call replaces the instance with a fresh one. Besides the meta-data,
 * it stores the application label and a hardware id.
 */
package com.obratix.android.uo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.obratix.android.utils.HwIdHelper;
import com.obratix.android.uo.utils.Orientation;

import java.util.Locale;

/**
 * BSGameSDK的应用信息类
 */
public class BSGameInfo {
    //应用cpid
    public String cpId;
    //游戏appid
    public String appId;
    //渠道的cpid
    public String channelCpId;
    //渠道的appid
    public String channelAppId;
    //渠道的应用key
    public String channelAppKey;
    //渠道的应用secret
    public String channelAppSecret;
    //游戏中文名
    public String appName;
    //UDID
    public String udid;

    /**
     * Kept as text; AbsGameSdk.channelid parses it to an int.
     */
    public String channelId;

    // 渠道号
    public String LJChannelLabel;

    // 渠道版本号
    public String channelSdkVersion;

    // 游戏屏幕方向
    public Orientation orientation;

    /**
     * Null until loadFromManifest runs.
     */
    private static BSGameInfo instance;

    private BSGameInfo() {
    }

    public static BSGameInfo getInstance() {
        // Fails fast when loadFromManifest has not run; the message asks that the application
        // class be com.obratix.android.uo.BSGameApplication or a subclass of it.
        if (instance == null) {
            throw new IllegalStateException("请将application指定为\"com.obratix.android.uo.BSGameApplication\"或者其子类！");
        }
        return instance;
    }

    public static BSGameInfo loadFromManifest(Context ctx) {
        ApplicationInfo appInfo = null;

        Object value = null;
        try {
            appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        instance = new BSGameInfo();
        instance.appName = instance.getApplicationName(ctx);
        instance.udid = HwIdHelper.getHwId(ctx);

        // Only cpId stays null for a missing key. The fields below go through
        // String.valueOf(Object), so a missing key becomes the four-letter text "null", and a
        // number such as 12 becomes "12".
        value = appInfo.metaData.get("BILIGAME_CPID");
        if (value != null) {
            instance.cpId = String.valueOf(value);
        }
        value = appInfo.metaData.get("BILIGAME_APPID");
        instance.appId = String.valueOf(value);
        value = appInfo.metaData.get("BILIGAME_CHANNELID");
        instance.channelId = String.valueOf(value);
        value = appInfo.metaData.get("BILIGAME_CHANNEL_CPID");
        instance.channelCpId = String.valueOf(value);
        value = appInfo.metaData.get("BILIGAME_CHANNEL_APPID");
        instance.channelAppId = String.valueOf(value);
        value = appInfo.metaData.get("BILIGAME_CHANNEL_SDK_VERSION");
        instance.channelSdkVersion = String.valueOf(value);
        // getString yields null both for a missing key and for a value that is not a String, such
        // as a key stored as a number.
        instance.channelAppKey = appInfo.metaData.getString("BILIGAME_CHANNEL_APPKEY");
        instance.channelAppSecret = appInfo.metaData.getString("BILIGAME_CHANNEL_APPSECRET");

        String orientation = appInfo.metaData.getString("BILIGAME_ORIENTATION");
        // Matches Orientation names case-insensitively, so "landscape" becomes LANDSCAPE. A
        // missing key (null, so toUpperCase throws) or an unknown name falls back to UNSPECIFIED.
        try {
            instance.orientation = Orientation.valueOf(orientation.toUpperCase(Locale.US));
        } catch (Exception e) {
            instance.orientation = Orientation.UNSPECIFIED;
        }

        return instance;
    }

    /**
     * Stays false here, because nothing in this class sets it.
     */
    public boolean debug = false;

    public boolean isLandScape(){
        // True only for LANDSCAPE; every other value, including UNSPECIFIED, gives false.
        return orientation == Orientation.LANDSCAPE;
    }

    private String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext()
                    .getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager
                .getApplicationLabel(applicationInfo);
        // Falls back to "default" when the label is null.
        if (applicationName == null)
            applicationName = "default";
        return applicationName;

    }

}
