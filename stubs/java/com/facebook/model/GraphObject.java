/* Stand-in for Facebook's Android SDK: a graph answer wrapping its JSON. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	/**
	 * Only getInnerJSONObject is offered here, while the SDK's interface also reads and sets
	 * properties.
	 */
	JSONObject getInnerJSONObject();
}
