/*
 * Builds request signatures by hashing text and key together with MD5.
 */
package com.obratix.android.uo.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** Lower-case hex MD5 of text followed by key. */
	public static String sign(String text, String key) {
		try {
			// text and key are joined with no separator before UTF-8 encoding, so ("ab","c") and
			// ("a","bc") sign alike.
			byte[] digest = MessageDigest.getInstance("MD5").digest((text + key).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x prints a byte unsigned in two digits: -1 gives "ff", 10 gives "0a"; 16
				// digest bytes give 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
