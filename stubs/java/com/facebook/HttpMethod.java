/* Stand-in for Facebook's Android SDK: the method of a graph request. */
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
