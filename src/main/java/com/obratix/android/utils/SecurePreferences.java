/*
 * Stores strings in one private SharedPreferences file. Every read, write and remove passes its
 * key through toKey, so all three agree on the stored name. put encrypts with a fresh IV,
 * getString splits that IV back off before decrypting, and every change is committed
 * synchronously.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are AES-encrypted with a key made from secretKey by SHA-256.
 * A value gets a fresh random IV, stored before its cipher text. With encryptKeys the keys are
 * encrypted too, under a fixed zero IV, so that one key always maps to the same stored name.
 * A changed secretKey makes the stored values unreadable: getString then returns null.
 */
public class SecurePreferences {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SharedPreferences preferences;
	private final SecretKeySpec keySpec;
	private final boolean encryptKeys;

	public SecurePreferences(Context context, String preferenceName, String secretKey, boolean encryptKeys)
			throws GeneralSecurityException {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// SHA-256 always yields 32 bytes, so a secretKey of any length gives a 256-bit AES key.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
		this.keySpec = new SecretKeySpec(key, "AES");
		this.encryptKeys = encryptKeys;
	}

	/**
	 * A null value removes the key, as SharedPreferences does.
	 */
	public void put(String key, String value) {
		if (value == null) {
			removeValue(key);
			return;
		}
		byte[] iv = new byte[IV_LENGTH];
		// With a new IV on every put, writing the same value twice stores different text.
		new SecureRandom().nextBytes(iv);
		// A five-byte value pads to one 16-byte block; with the 16-byte IV that makes 32 bytes,
		// which is 44 Base64 characters.
		preferences.edit().putString(toKey(key), encrypt(value, iv)).commit();
	}

	/**
	 * Null when the key is absent or its value can't be decrypted.
	 */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		if (stored == null) {
			return null;
		}
		try {
			// A stored value shorter than 16 bytes makes IvParameterSpec throw
			// IllegalArgumentException, which the catch below turns into null.
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(data, 0, IV_LENGTH));
			// A wrong key usually fails the padding check with a BadPaddingException, which is a
			// GeneralSecurityException, so the result is null.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LogUtils.printExceptionStackTrace(e);
			return null;
		}
	}

	public void removeValue(String key) {
		preferences.edit().remove(toKey(key)).commit();
	}

	public void clear() {
		// Removes every entry in the file, whether or not it was written through this class.
		preferences.edit().clear().commit();
	}

	private String toKey(String key) {
		// With encryptKeys false, names are stored as plain text, so a file written under one
		// setting cannot be found under the other.
		return encryptKeys ? encrypt(key, new byte[IV_LENGTH]) : key;
	}

	/**
	 * Base64 of the IV followed by the cipher text.
	 */
	private String encrypt(String value, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// Layout: IV first, then the cipher text; getString splits it at the same 16 bytes.
			byte[] data = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// AES/CBC/PKCS5Padding is present on every Android.
			throw new IllegalStateException(e);
		}
	}
}
