/*
 * Gives a random UUID as 32 hexadecimal characters, with its four dashes removed.
 */
package com.prirelor.tool;

import java.util.UUID;

public class UuidUtil {
	public static String get32UUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
