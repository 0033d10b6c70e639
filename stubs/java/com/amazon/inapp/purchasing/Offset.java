/* Stand-in for Amazon's in-app purchasing SDK: where a purchase updates request starts. */
package com.amazon.inapp.purchasing;

public final class Offset {
	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
