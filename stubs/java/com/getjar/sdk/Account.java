/* Stand-in for GetJar's SDK: the account the client connected with. */
package com.getjar.sdk;

public class Account {
	private final String mName;

	Account(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
