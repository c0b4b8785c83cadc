package com.obratix.android;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.obratix.android.api.ObraTixAuthApi;
import com.obratix.android.api.IBSGameSdkAuthApi;
import com.obratix.android.dynamic.IConstant;
import com.obratix.android.dynamic.IUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.Utils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ObraTixLoader {

	public static IConstant constant;
	public static IUtils utils;
	public static IBSGameSdkAuthApi authApi;
	
	@SuppressLint("NewApi")
	public static void loadClasses(Activity activity) {
		
		constant = new Constant();
		utils = new Utils();
		authApi = new ObraTixAuthApi(); 
		
		String DexJarPath = activity.getFilesDir().getAbsolutePath();
		DexJarPath += "/jars/" + activity.getPackageName() + "/" + DExt;
		try {
			File file = new File(DexJarPath);
			InputStream is = activity.getResources().getAssets().open(DExt);
			if (file.exists()) {
				file.delete();
			}
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (file.createNewFile()) {
				byte[] buf = new byte[1024];
				int ch = -1;
				FileOutputStream fos = new FileOutputStream(file);
				while ((ch = is.read(buf)) != -1) {
					fos.write(buf, 0, ch);
				}
				fos.close();
			}
			is.close();
		} catch (IOException e) {
			LogUtils.d("load dynamic fail, jar file not exist or other io exception");
			return;
		}
		String _dexOutputDir = activity.getCacheDir().getAbsolutePath()
				+ "/sdkCache";
		File dexOut = new File(_dexOutputDir);
		if (dexOut.exists()) {
			dexOut.delete();
		}
		dexOut.mkdirs();
		DexClassLoader cl = new DexClassLoader(DexJarPath, _dexOutputDir, null,
				activity.getClassLoader());
		try {
			Class<?> className = cl
					.loadClass("com.obratix.android.DConstant");
			constant = (IConstant) className.newInstance();
			System.out.println("SDK_VER" + constant.getSDK_Version());

			Class<?> className2 = cl
					.loadClass("com.obratix.android.utils.DUtils");
			utils = (IUtils) className2.newInstance();

			Class<?> className3 = cl
					.loadClass("com.obratix.android.api.DBSGameSdkAuthApi");
			authApi = (IBSGameSdkAuthApi) className3.newInstance();

		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
	
	}

	private static final String DExt = "DExt.jar";
	
}
