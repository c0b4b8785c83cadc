/*
 * Small static helpers for device inspection and parsing: getprop reads Android system properties
 * through reflection and is the base of the ROM checks, isMeService inspects the current process
 * command line, max and min fold mixed argument lists, and fileGetLine reads one trimmed line from
 * a file. Every method swallows its errors and falls back to an empty string, false or a sentinel
 * value, so callers never see exceptions.
 */
package com.obratix.android.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class MiscHelper {

	// 获取配置信息
	public static String getprop(String key) {
		String value = "";

		// SystemProperties.get(), 这个方法是隐藏的, 不过我们可以通过java反射取得这个函数.
		try {
			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			@SuppressWarnings("unchecked")
			Method method = SystemProperties.getMethod("get", new Class[] { String.class });

			// The method is static, so the receiver is null; any failure, including the class or
			// method being absent, leaves value as the empty string, which the ROM checks below
			// treat as not present.
			String prop = (String) method.invoke(null, new Object[] { key });
			if (prop != null) {
				value = prop.trim();
			}
		} catch (Exception e) {
		}

		return value;
	}

	/**
	 * 简单检查当前进程是否为额外启动的子进程（进程名中含有 ':'）
	 * 
	 * @return 是则返回 true ,否则返回 false .
	 */
	public static boolean isMeService() {
		int pid = android.os.Process.myPid();

		StringBuffer sb = new StringBuffer();
		InputStream is = null;

		try {
			is = new FileInputStream("/proc/" + pid + "/cmdline");
			for (;;) {
				int next = is.read();
				if (next < 0) {
					break;
				}
				// Each byte becomes one char, so non-ASCII names are not decoded; only the colon
				// matters here. If the file cannot be read the buffer stays empty and the result
				// is false.
				char ch = (char) next;
				sb.append(ch);
			}
		} catch (Exception ex) {
			// IGNORE
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					//IGNORE
				}
			}
		}

		int findIt = sb.indexOf(":", 0);

		return findIt != -1;
	}

	public static boolean isCyanogenMod() {
		String key = "ro.cm.version";

		String ret = MiscHelper.getprop(key);

		return ret.length() > 0;
	}

	public static boolean isMIUI() {
		String key = "ro.miui.ui.version.code";

		String ret = MiscHelper.getprop(key);

		return ret.length() > 0;
	}

	/**
	 * Only Integer arguments count; with none, Integer.MIN_VALUE is returned. Example: max(3, "x",
	 * 7) gives 7.
	 */
	public static int max(Object... values) {
		int ret = Integer.MIN_VALUE;

		for (int i = 0; i < values.length; ++i) {
			if (!(values[i] instanceof Integer)) {
				continue;
			}

			Integer a = (Integer) values[i];

			if (a > ret) {
				ret = a;
			}
		}

		return ret;
	}

	public static int min(Object... values) {
		int ret = Integer.MAX_VALUE;

		for (int i = 0; i < values.length; ++i) {
			if (!(values[i] instanceof Integer)) {
				continue;
			}

			Integer a = (Integer) values[i];

			if (a < ret) {
				ret = a;
			}
		}

		return ret;
	}

	public static String fileGetLine(File file) {
		String ret = "";
		InputStream inputStream = null;
		BufferedReader reader = null;
		try {
			inputStream = new FileInputStream(file.getAbsolutePath());
			reader = new BufferedReader(new InputStreamReader(inputStream));

			ret = reader.readLine();
			if (null == ret) {
				return "";
			}

			ret = ret.trim();

		} catch (FileNotFoundException fnfE) {
			fnfE.printStackTrace();
			return "";
		} catch (IOException iOE) {
			iOE.printStackTrace();
			return "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}
}
