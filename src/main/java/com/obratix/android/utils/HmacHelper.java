/*
 * Computes an HMAC-MD5 of the data, keyed by the given string, and returns it as lowercase hex;
 * the SHA constant is not used in this class.
 */
package com.obratix.android.utils;

import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HmacHelper {

	public static final String KEY_MAC = "HmacMD5";

	public static final String KEY_SHA = "SHA";

	public static String encryptHMAC(String key, String data) {// HmacMD5 加密
		SecretKey sk = new SecretKeySpec(key.getBytes(), KEY_MAC);
		Mac mac = null;
		try {
			mac = Mac.getInstance(sk.getAlgorithm());
			mac.init(sk);
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null when the algorithm cannot be obtained or the key is rejected, so
			// callers must check for null.
			return null;
		}
		byte[] result = mac.doFinal(data.getBytes());

		String hexString = AESUtil.parseByte2HexStr(result);
		return hexString.toLowerCase(Locale.getDefault());
	}
}
