package com.alrelia.todaychina.model;

import org.json.JSONObject;

/**
 * Models that fill themselves from one JSON object of a server answer.
 */
public interface JsonParser {
	/**
	 * Declares no checked exception, so implementations must handle JSONException themselves.
	 */
	void fromJson(JSONObject jsonObject);
}
