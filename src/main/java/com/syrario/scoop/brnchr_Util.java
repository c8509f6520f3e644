/*
 * Static helpers: preference reads and writes go to the default SharedPreferences, and
 * connectivity comes from ConnectivityManager. The AES pair writes and reads one byte layout, a
 * 16-byte random IV followed by CBC cipher text, and both must get the same hex key, which toKey
 * turns into raw key bytes.
 */
package com.syrario.scoop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small helpers shared by the screens, tasks and services: preferences, network state and the AES
 * used by RecordStore.
 */
public class brnchr_Util {

	private static final String AES_MODE = "AES/CBC/PKCS5Padding";
	/**
	 * One AES block; CBC needs an IV of exactly this size, and decodeAES reads it back from the
	 * first 16 bytes.
	 */
	private static final int IV_LENGTH = 16;

	// The default SharedPreferences, the same ones the settings screen writes.
	public static String getPreferenceString(Context context, String key, String defaultvalue) {
		return PreferenceSettingActivity.getPreferenceString(context, key, defaultvalue);
	}

	public static void setPreferenceString(Context context, String key, String value) {
		// commit writes synchronously before returning; its success flag is ignored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static boolean getPreferenceBoolean(Context context, String key, boolean defaultvalue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultvalue);
	}

	public static boolean isStringEmpty(String str) {
		return str == null || "".equals(str);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null here, which counts as offline.
		return info != null && info.isConnected();
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String digestMd5(String message) throws NoSuchAlgorithmException {
		return ManageDataBase.digestMd5(message);
	}

	/**
	 * The key is the hex MD5 string turned back into its 16 bytes. The random IV is stored in front
	 * of the cipher text. Returns null on failure.
	 */
	public static byte[] encodeAES(byte[] plain, String hexKey) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(AES_MODE);
			cipher.init(Cipher.ENCRYPT_MODE, toKey(hexKey), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain);
			// Copying the IV into a longer array leaves room for the body: a 20-byte plain text
			// pads to 32 cipher bytes, so out holds 48.
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reverses encodeAES. A null, short or undecryptable cipher gives an empty array.
	 */
	public static byte[] decodeAES(byte[] cipherText, String hexKey) {
		try {
			Cipher cipher = Cipher.getInstance(AES_MODE);
			cipher.init(Cipher.DECRYPT_MODE, toKey(hexKey), new IvParameterSpec(cipherText, 0, IV_LENGTH));
			// The bytes after the IV are the cipher text; input shorter than 16 bytes makes the IV
			// spec throw, which is caught below.
			return cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Null input and a non-hex key both fail as RuntimeExceptions and also end here.
		return new byte[0];
	}

	private static SecretKeySpec toKey(String hexKey) {
		// Two hex characters per byte, so 32 characters give a 16-byte AES-128 key; "0f" becomes
		// 15, an odd trailing character is dropped, and a non-hex pair throws
		// NumberFormatException, which encodeAES does not catch.
		byte[] key = new byte[hexKey.length() / 2];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(hexKey.substring(i * 2, i * 2 + 2), 16);
		}
		return new SecretKeySpec(key, "AES");
	}
}
