/*
 * Builds and caches an identifier for the eMMC card that holds mmcblk0, read from sysfs as
 * serial@name.
 */
package com.obratix.android.utils;

import java.io.File;

public class MmcId {
	/**
	 * Cached result guarded by the class lock; once set, even to the empty string after a failed
	 * scan, it is returned without rescanning.
	 */
	static String sId = null;

	public static String getMyMmmcId() {
		synchronized (MmcId.class) {
			// 已取过则直接返回缓存值
			if (null != sId) {
				return sId;
			}

			do {
				File file_dir = new File("/sys/bus/mmc/devices");

				if (!file_dir.exists()) {
					sId = "";
					return sId;
				}

				File[] sub_file = file_dir.listFiles();

				if ((null == sub_file) || (sub_file.length == 0)) {
					sId = "";
					return sId;
				}

				for (File file : sub_file) {
					File file_block = new File(file, "block");
					// Reassigning sub_file does not disturb the outer loop, which keeps iterating
					// the array it started with.
					sub_file = file_block.listFiles();
					if ((null == sub_file) || (sub_file.length == 0)) {
						continue;
					}

					for (File b_file : sub_file) {
						if (!b_file.getName().equals("mmcblk0")) {
							continue;
						}

						// 格式: serial@name
						StringBuffer s_id = new StringBuffer();
						File serial = new File(file, "serial");
						s_id.append(MiscHelper.fileGetLine(serial));

						s_id.append("@");

						File name = new File(file, "name");
						s_id.append(MiscHelper.fileGetLine(name));

						sId = s_id.toString();

						// Example: 0x1a2b@CARD becomes 1a2b@CARD.
						if (sId.startsWith("0x")) {
							sId = sId.substring(2);
						}

						return sId;
					}
				}

				sId = "";
				return sId;

			} while (false);

		}
	}
}
