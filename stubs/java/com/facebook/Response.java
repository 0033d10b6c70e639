/* Stand-in for Facebook's Android SDK: the answer to one graph request, a graph object or an error. */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject m_graphObject;
	private final FacebookRequestError m_error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		m_graphObject = graphObject;
		m_error = error;
	}

	public GraphObject getGraphObject() {
		return m_graphObject;
	}

	public FacebookRequestError getError() {
		return m_error;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + (m_graphObject == null ? null : m_graphObject.getInnerJSONObject())
				+ ", error: " + (m_error == null ? null : m_error.getErrorMessage()) + "}";
	}
}
