package com.sylatix.apie.synapse.nucleus.util;

import java.util.Locale;

/**
 * A collection of utility methods for String handling.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Null counts as empty; whitespace such as " " does not.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * True exactly when Integer.parseInt accepts the text.
	 */
	public static boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Null-safe: null gives null.
	 */
	public static String toUpperCase(String str) {
		return str == null ? null : str.toUpperCase(Locale.ROOT);
	}
}
