/*
 * Holds SDK-wide state in public static fields and fills most of it once through init. init stores
 * the caller's ids and versions, then derives the channel, key, device id, screen size and ad
 * extension from the Context. Channel and extension come from the first line of an asset file,
 * which is copied on first read into the app's files directory and read from that copy afterwards.
 * init ends by copying a user object, when one is returned, into UserModel's "login" store.
 */
package com.obratix.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.utils.HwIdHelper;
import com.obratix.android.utils.KeyUtils;
import com.obratix.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CoreModel {

	/**
	 * Defaults used until init runs; init overwrites channel, dp and ad_ext, while the others keep
	 * these values unless other code assigns them.
	 */
	public static String channel = "1";
	public static String platform = "3";
	public static String sdk_type = "1";
	public static String type = "1";
	public static String dp = "";
	public static String ad_loacl_id = "100";
	public static String ad_channel_id = "100";
	public static String ad_ext = "";

	public static String api_ver;
	public static String key;
	public static String appKey;
	public static String udid;
	public static String merchantId;
	public static String appId;
	public static String serverId;
	public static Context context;
	public static String role;
	public static String role_id;
	public static String app_ver;
	public static String sdk_ver;
	public static String sdk_name;
	public static boolean isBiliSdk;

	public static String MLK_APP_ID_BILI = "11";
	public static String MLK_APP_ID_SJ = "28";

	public static String serverName;
	public static String ad_f = "100";

	public static void init(Context context, String merchant_id, String app_id, String server_id, String app_key,
			String sdkName, String sdkVersion, boolean isBili, String apiVersion) {
		CoreModel.merchantId = merchant_id;
		CoreModel.appId = app_id;
		CoreModel.serverId = server_id;
		CoreModel.isBiliSdk = isBili;
		CoreModel.app_ver = getAppVersion(context);
		// sdk_name must be set before getChannelCode and getAssetsExt run, because getAssets
		// builds the cache path from it; setting it later would put the files under a "null"
		// directory.
		CoreModel.sdk_name = sdkName;
		CoreModel.sdk_ver = sdkVersion;
		CoreModel.api_ver = apiVersion;
		CoreModel.appKey = app_key;
		channel = CoreModel.getChannelCode(context);
		// key is set before getUser, whose UserModel reads CoreModel.key and would otherwise fetch
		// it again through KeyUtils.
		key = KeyUtils.getKey(context);
		udid = HwIdHelper.getHwId(context).trim();
		dp = getDp(context);
		ad_ext = getAssetsExt(context);

		getUser(context);

	}

	/**
	 * When the loader returns a user, it is serialized into the "login" store and the UID entry
	 * there is set to an empty string; a null result leaves the store unchanged.
	 */
	public static void getUser(Context context) {
		UserParcelable mUser = ObraTixLoader.utils.getUserParcelable(context);
		if (mUser != null) {
			UserModel mUserModel = new UserModel(context);
			mUserModel.putUserinfo(mUser);
			mUserModel.put(ParamDefine.UID, "");
		}
	}

	public static String getChannelCode(Context context) {
		String curChannel = getAssetsChannel(context);
		// Only null falls back to "bili"; a file whose first line is empty gives channel "", not
		// the fallback.
		if (curChannel == null) {
			curChannel = "bili";
		}
		return curChannel;
	}

	/**
	 * 获取当前的应用版本
	 */
	private static String getAppVersion(Context context) {
		// Returns "" when the package lookup fails.
		String result = "";
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		return result;
	}

	/**
	 * 获取渠道
	 * 
	 * @param context 上下文
	 * @return 渠道码
	 */
	private static String getAssetsChannel(Context context) {
		return getAssets(context, "distributor.txt");
	}

	/**
	 * 获取扩展信息
	 * 
	 * @param context 上下文
	 * @return ext.txt 的第一行
	 */
	private static String getAssetsExt(Context context) {
		return getAssets(context, "ext.txt");
	}

	/**
	 * 读取文件的第一行，优先读取本地缓存，否则从 assets 读取并缓存
	 * 
	 * @param context 上下文
	 * @param fileName 文件名
	 * @return 第一行内容
	 */
	private static String getAssets(Context context, String fileName) {
		String result = null;
		try {
			String path = context.getFilesDir().getAbsolutePath();
			// Example: with sdk_name "x" and package "a.b", distributor.txt is cached at
			// filesDir/x/a.b/distributor.txt, so each sdk name keeps its own copy.
			path += "/" + sdk_name + "/" + context.getPackageName() + "/" + fileName;
			File file = new File(path);
			// A file with no first line yields ""; any IOException, such as a missing asset,
			// yields null, so the caller's default applies.
			result = "";
			if (!file.exists()) {
				InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
				BufferedReader bufReader = new BufferedReader(inputReader);
				String line = bufReader.readLine();
				if (line != null)
					result = line;
				inputReader.close();
				// The copy is written only when mkdirs creates the directories and createNewFile
				// makes a new file; otherwise the asset value is still returned but nothing is
				// cached, and the next call reads the asset again.
				if (file.getParentFile().mkdirs()) {
					if (file.createNewFile()) {
						Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "utf8"));
						out.write(result);
						out.close();
					}
				}
			} else {
				InputStreamReader inputReader = new InputStreamReader(new FileInputStream(path), "utf8");
				BufferedReader bufReader = new BufferedReader(inputReader);
				String line = bufReader.readLine();
				if (line != null)
					result = line;
				inputReader.close();
			}
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
			result = null;
		}
		return result;
	}

	private static String getDp(Context context) {
		String resolution = "";
		try {
			// The cast needs an Activity; any other Context throws, which is caught and leaves "".
			// Example: a display 1080 by 2340 pixels gives "1080*2340".
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			resolution = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		return resolution;
	}

}
