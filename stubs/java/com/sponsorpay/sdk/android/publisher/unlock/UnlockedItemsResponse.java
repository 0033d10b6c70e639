/* Stand-in for SponsorPay's SDK: the unlock server's answer of the items and whether each is
 * unlocked ({"items": [{"id": "level2", "unlocked": true}, ...]}). */
package com.sponsorpay.sdk.android.publisher.unlock;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class UnlockedItemsResponse extends AbstractResponse {
	private Map<String, Item> mItems = new LinkedHashMap<String, Item>();

	public static class Item {
		private final String mId;
		private final boolean mUnlocked;

		Item(String id, boolean unlocked) {
			mId = id;
			mUnlocked = unlocked;
		}

		public String getId() {
			return mId;
		}

		public boolean isUnlocked() {
			return mUnlocked;
		}
	}

	@Override
	protected void parseSuccessfulResponse(JSONObject json) throws JSONException {
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			mItems.put(item.getString("id"), new Item(item.getString("id"), item.getBoolean("unlocked")));
		}
	}

	public Map<String, Item> getItems() {
		return mItems;
	}
}
