/*
 * Uppercase hex encoding of a byte array; an empty array yields "".
 */
package com.obratix.android.utils;

public class AESUtil {

	/**
	 * 将二进制转换成16进制（大写）
	 */
	public static String parseByte2HexStr(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			// & 0xFF keeps the byte unsigned: -1 becomes "ff", then "FF", while 10 becomes "a",
			// padded to "0A".
			String hex = Integer.toHexString(buf[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}
}
