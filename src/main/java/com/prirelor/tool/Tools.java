package com.prirelor.tool;

public class Tools {
	/**
	 * Doubles single quotes so the value can stand inside a '...' SQL literal; null gives "".
	 */
	public static String SetDBValue(Object value) {
		return toString(value).replace("'", "''");
	}

	public static String toDBString(String value) {
		return SetDBValue(value);
	}

	public static String toString(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * A value that is no whole number gives 0.
	 */
	public static int toInt(Object value) {
		try {
			return Integer.parseInt(toString(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String XMLEscape(String value) {
		return toString(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
