package com.alrelia.todaychina.action;

import android.content.Context;

/**
 * The user's calls that answer synchronously (run them off the main thread).
 */
public class UserServiceImpl {
	private JsonRequestAction requestAction;

	public UserServiceImpl(Context context) {
		// Each service has its own JsonRequestAction, so neglectCacheOnce on it affects only this
		// service's next request.
		requestAction = new JsonRequestAction(context);
	}

	public JsonRequestAction getRequestAction() {
		return requestAction;
	}
}
