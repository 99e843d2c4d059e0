/*
 * Holds static helpers that the app shares: AES encryption of stored credentials to Base64 text
 * and back, HMAC-SHA256 as hex, reading tagged values out of reply text, big-endian int packing,
 * and dotted version comparison. None of the crypto helpers throws; on any failure they return
 * their input or an empty string.
 */
package com.brisalio.ipower;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MyUtility {
	// Stored credentials are AES-128 encrypted with this key and kept as Base64 text.
	private static final byte[] STORE_KEY = sha256("com.brisalio.ipower.mydev", 16);

	/**
	 * Takes the first len bytes of the SHA-256 digest, so len must be at most 32; 16 gives an
	 * AES-128 key.
	 */
	private static byte[] sha256(String text, int len) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			byte[] key = new byte[len];
			System.arraycopy(digest, 0, key, 0, len);
			return key;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value as 4 bytes in network (big-endian) order. */
	public static byte[] intToByteArrayNet(int value) {
		// For example, 0x01020304 gives {1, 2, 3, 4}, and 504 gives {0, 0, 1, 0xF8}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static String encryptIt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(STORE_KEY, "AES"));
			return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			// On any failure the plain text comes back unchanged.
			return value;
		}
	}

	/** The inverse of encryptIt; a value that is not in its form comes back as it is. */
	public static String decryptIt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(STORE_KEY, "AES"));
			// A value that fails Base64 decoding or decryption, such as plain text, is returned as
			// it is.
			return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * The value that follows tag in text, up to the next '&', ',', '<' or line end; "" when the
	 * tag is absent. For example getDataByTag("a=1&pn=x;y&b=2", "pn=") is "x;y".
	 */
	public static String getDataByTag(String text, String tag) {
		// Only the first occurrence counts, even inside a longer tag: getDataByTag("pn=x&n=y",
		// "n=") gives "x".
		int st = text.indexOf(tag);
		if (st == -1)
			return "";
		st += tag.length();
		int end = st;
		// The value stops at the first of the five stop characters, so a tag at the very end gives
		// "".
		while (end < text.length() && "&,<\r\n".indexOf(text.charAt(end)) == -1)
			end++;
		return text.substring(st, end);
	}

	/** HMAC-SHA256 of text under key, as lower-case hex. */
	public static String hmacSha256(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			// An empty string on failure, which never equals a real 64-digit digest.
			return "";
		}
	}

	/**
	 * Compares dotted version numbers such as "V1.2.10" and "1.2.9" part by part; digits are all
	 * that counts in each part.
	 */
	public static boolean isVersionGreaterThan(String version, String target) {
		// Everything except digits and dots is removed, so "V1.2.10" becomes "1.2.10".
		String[] a = version.replaceAll("[^0-9.]", "").split("\\.");
		String[] b = target.replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A missing or empty part counts as 0, so "1.2" equals "1.2.0". "V1.2.10" against
			// "1.2.9" is decided in the third part, where 10 > 9 gives true.
			int x = (i < a.length && !a[i].isEmpty()) ? Integer.parseInt(a[i]) : 0;
			int y = (i < b.length && !b[i].isEmpty()) ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		// Equal versions give false, so the test is strictly greater-than.
		return false;
	}
}
