/*
 * Returns lowercase hex digests of strings: SHA-1 of appSecret, nonce and curTime joined with no
 * separator, or MD5 of a request body. encode returns null for a null input and wraps any digest
 * error in a RuntimeException. getFormattedText turns each byte into two hex characters, so SHA-1
 * yields 40 characters and MD5 yields 32.
 */
package com.zalmevik.health.zzywb.utils;

import java.security.MessageDigest;

public class CheckSumBuilder {
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e','f' };

	public static String getCheckSum(String appSecret, String nonce, String curTime) {
		return encode("sha1", appSecret + nonce + curTime);
	}
	
	public static String getMD5(String requestBody) {
		return encode("md5", requestBody);
	}
	
	/**
	 * 计算并获取CheckSum
	 * 
	 * @param algorithmName
	 * @param value
	 * @return
	 */
	private static String encode(String algorithmName, String value) {
		if (value == null) {
			return null;
		}
		try {
			MessageDigest m = MessageDigest.getInstance(algorithmName);
			// getBytes() uses the platform default charset.
			m.update(value.getBytes());
			return getFormattedText(m.digest());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String getFormattedText(byte[] bytes) {
		int len = bytes.length;
		StringBuilder buf = new StringBuilder(len * 2);
		for (int j = 0; j < len; j++) {
			// The shift sign-extends, so & 0x0f keeps the result in 0..15: byte 0xA3 (-93) >> 4 is
			// -6, and & 0x0f gives 10, 'a'; the low nibble gives 3, so the byte becomes "a3".
			buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
			buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
		}
		return buf.toString();
	}
	  
}
