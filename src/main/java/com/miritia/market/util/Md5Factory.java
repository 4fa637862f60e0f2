/*
 * Returns the MD5 of a string's UTF-8 bytes as 32 lowercase hex characters. Any exception gives an
 * empty string instead.
 */
package com.miritia.market.util;

import java.security.MessageDigest;

public class Md5Factory {
	public static String encryption(String plain) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" instead of a
				// negative number.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
