package com.alrelia.todaychina.action;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrelia.todaychina.util.DebugUtil;

import org.json.JSONObject;

/**
 * Answer and error of one JSON request. Callers override what they need and may call through
 * super, which logs.
 */
public class CustomResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

	@Override
	public void onResponse(JSONObject response) {
		// valueOf logs "null" instead of throwing on a null response.
		DebugUtil.logOne(String.valueOf(response));
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Callers that override this may call super to keep the log.
		DebugUtil.logOne("请求失败: " + error);
	}
}
