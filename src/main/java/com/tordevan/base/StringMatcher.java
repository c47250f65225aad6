package com.tordevan.base;

/**
 * Matching of index letters (A-Z, 0-9) against the names of an indexed list.
 */
public class StringMatcher {

	/** True when value starts with keyword, ignoring case. */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null) {
			return false;
		}
		if (keyword.length() > value.length()) {
			return false;
		}
		return value.regionMatches(true, 0, keyword, 0, keyword.length());
	}
}
