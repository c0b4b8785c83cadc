/*
 * Finds a device serial, first from the USB gadget iSerial file in sysfs and then from a fixed
 * list of system properties in order, accepting the first that isValidId approves.
 */
package com.obratix.android.utils;

import java.io.File;

public class UsbId {
	private static String sUsbId = null;

	// 非空且不是由同一个字符组成的才算有效
	private static boolean isValidId(String str) {
		if (null == str) {
			return false;
		}

		if (str.length() == 0) {
			return false;
		}

		// Valid only if some char differs from the first, so "0000" and any one-char string fail
		// while "0001" passes.
		char ch = str.charAt(0);

		for (int i = 1; i < str.length(); ++i) {
			if (ch != str.charAt(i)) {
				return true;
			}
		}

		return false;
	}

	public synchronized static String getMyUsbId() {

		if (null != sUsbId) {
			return sUsbId;
		}

		{
			File iSerial_file = new File("/sys/class/android_usb/android0/iSerial");

			String iSerial = MiscHelper.fileGetLine(iSerial_file);

			if (isValidId(iSerial)) {
				sUsbId = iSerial;
				return sUsbId;
			}
		}

		// 依次尝试各个系统属性
		String itemArray[] = {
				"ro.serialno",
				"ro.boot.serialno",
				"gsm.device.sn",

				"gsm.baseband.imei",

				"gsm.sim.imei",

				"persist.radio.device.imei",

				"ro.aliyun.clouduuid",

				"ril.barcode",
		};

		for (String item : itemArray) {
			String serialno = MiscHelper.getprop(item);
			if (null == serialno) {
				continue;
			}

			if (serialno.length() == 0) {
				continue;
			}

			serialno = serialno.trim();

			if (isValidId(serialno)) {
				sUsbId = serialno;
				return sUsbId;
			}
		}

		// Failure is not cached, so the next call searches again.
		return null;
	}
}
