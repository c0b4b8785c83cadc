/*
 * Reads and writes whole files by name in the app's private files dir. Both methods log failures
 * instead of throwing, so callers cannot tell an error from an empty result.
 */
package com.obratix.android.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small text files in the app's private files dir.
 */
public class FileUtils {

	/**
	 * 读取私有文件内容；文件不存在或读取失败时返回 ""
	 */
	public static String readFileData(Context context, String fileName) {
		String res = "";
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Reads 1024-byte chunks into memory and decodes only at the end, so a UTF-8 character
			// split across two chunks still decodes correctly.
			while ((len = fis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// res is set only after the whole file is read, so an IOException partway through
			// still returns "".
			res = out.toString("UTF-8");
		} catch (FileNotFoundException e) {
			// 文件不存在
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
		} finally {
			SerializeUtils.close(fis);
		}
		return res;
	}

	/**
	 * 写入私有文件，覆盖原有内容
	 */
	public static void writeFileData(Context context, String fileName, String content) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			// A null content throws NullPointerException here, which is not an IOException and so
			// escapes to the caller.
			fos.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			// A failed write is only logged, and a partly written file may remain.
			LogUtils.printExceptionStackTrace(e);
		} finally {
			SerializeUtils.close(fos);
		}
	}
}
