/*
 * Sets up the three shared static implementations that the activities use. It first assigns
 * built-in Constant, Utils and ObraTixAuthApi objects, then copies the DExt.jar asset into
 * app-private storage and loads replacement classes from it through a DexClassLoader. If the copy
 * fails, the method returns early and the built-in objects stay in place. If a class is missing or
 * cannot be instantiated, replacements assigned before that point remain and the later fields keep
 * their defaults. loadClasses must run before any code reads constant, utils or authApi.
 */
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
		
		// The defaults are assigned first so that the three fields are non-null even when the
		// dynamic load fails.
		constant = new Constant();
		utils = new Utils();
		authApi = new ObraTixAuthApi(); 
		
		String dexJarPath = activity.getFilesDir().getAbsolutePath();
		dexJarPath += "/jars/" + activity.getPackageName() + "/" + DExt;
		try {
			File file = new File(dexJarPath);
			InputStream is = activity.getResources().getAssets().open(DExt);
			// Any existing copy is deleted so that the jar is rewritten from the current asset on
			// every call.
			if (file.exists()) {
				file.delete();
			}
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (file.createNewFile()) {
				byte[] buf = new byte[1024];
				int len = -1;
				FileOutputStream fos = new FileOutputStream(file);
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				fos.close();
			}
			is.close();
		} catch (IOException e) {
			LogUtils.d("load dynamic fail, jar file not exist or other io exception");
			return;
		}
		String dexOutputDir = activity.getCacheDir().getAbsolutePath()
				+ "/sdkCache";
		File dexOut = new File(dexOutputDir);
		if (dexOut.exists()) {
			dexOut.delete();
		}
		dexOut.mkdirs();
		// The activity's class loader is the parent, so the loaded classes can resolve IConstant,
		// IUtils and IBSGameSdkAuthApi from the app.
		DexClassLoader cl = new DexClassLoader(dexJarPath, dexOutputDir, null,
				activity.getClassLoader());
		try {
			Class<?> constantClass = cl
					.loadClass("com.obratix.android.DConstant");
			constant = (IConstant) constantClass.newInstance();
			System.out.println("SDK_VER" + constant.getSDK_Version());

			Class<?> utilsClass = cl
					.loadClass("com.obratix.android.utils.DUtils");
			utils = (IUtils) utilsClass.newInstance();

			Class<?> authApiClass = cl
					.loadClass("com.obratix.android.api.DBSGameSdkAuthApi");
			authApi = (IBSGameSdkAuthApi) authApiClass.newInstance();

		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
	
	}

	private static final String DExt = "DExt.jar";
	
}
