/*
 * Keeps one lazily created Volley queue on the application context and adds GET requests to it.
 * requestString and requestJson both send their errors through one delegate, while addRequest
 * queues a prepared request with whatever listeners it already carries.
 */
package com.alrelia.todaychina.action;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alrelia.todaychina.MyApplication;

import org.json.JSONObject;

/**
 * One Volley queue for plain GET requests. Errors of requestString and requestJson go to the
 * listener last given to setErrorListener.
 */
public class CommonRequest {
	public static CommonRequest instance;

	private RequestQueue mQueue;
	private Response.ErrorListener errorListener;

	/**
	 * The listener is read when the error arrives, not when the request is queued, so a later
	 * setErrorListener call also receives errors of requests already waiting; with no listener the
	 * stack trace is printed.
	 */
	private final Response.ErrorListener errorDelegate = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (errorListener != null) {
				errorListener.onErrorResponse(error);
			} else {
				error.printStackTrace();
			}
		}
	};

	private CommonRequest() {
		mQueue = Volley.newRequestQueue(MyApplication.getInstance());
	}

	public static CommonRequest getInstance() {
		if (instance == null) {
			instance = new CommonRequest();
		}
		return instance;
	}

	public void setErrorListener(Response.ErrorListener listener) {
		errorListener = listener;
	}

	public void requestString(String url, Response.Listener<String> listener) {
		mQueue.add(new StringRequest(Request.Method.GET, url, listener, errorDelegate));
	}

	public void requestJson(String url, Response.Listener<JSONObject> listener) {
		// The cast picks the constructor that takes a JSON body; passing null sends the GET
		// without one.
		mQueue.add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, listener, errorDelegate));
	}

	public void addRequest(Request<?> request) {
		mQueue.add(request);
	}
}
