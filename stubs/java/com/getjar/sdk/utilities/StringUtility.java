/* Stand-in for GetJar's SDK string helpers. */
package com.getjar.sdk.utilities;

public final class StringUtility {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
