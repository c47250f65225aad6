package com.tordevan.base;

import java.security.MessageDigest;

/**
 * The Request-Sign header: an MD5 hex digest over the device id, the request time (the one sent in
 * Request-Time) and the API path ("/"+path).
 */
public class ApiSignChecker {

	public static String hash(String androidId, long time, String urlApi) {
		String source = androidId + time + urlApi;
		StringBuilder ret = new StringBuilder();
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(source.getBytes("UTF-8"));
			for (byte b : bytes) {
				ret.append(String.format("%02x", b & 0xFF));
			}
		} catch (Exception e) {
			Debuger.printfError(e.getMessage(), e);
		}
		return ret.toString();
	}
} //public class ApiSignChecker {
