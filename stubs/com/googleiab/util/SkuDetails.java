// Part of the stand-in for Google Play in-app billing: a product's listing, read from its JSON.
package com.googleiab.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getType() {
		return json.optString("type");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public String getDescription() {
		return json.optString("description");
	}
}
