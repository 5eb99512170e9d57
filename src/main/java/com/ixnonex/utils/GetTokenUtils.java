package com.ixnonex.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The _sign of an SDK request.
 */
public class GetTokenUtils {

	/**
	 * MD5 (lower-case hex) of "k1=v1&k2=v2..." over the given keys in their order, with the raw
	 * (not URL-encoded) values; a missing value counts as "".
	 */
	public static String getTestToken(ArrayList<String> keys, Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				text.append("&");
			}
			String value = params.get(keys.get(i));
			text.append(keys.get(i)).append("=").append(value == null ? "" : value);
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
