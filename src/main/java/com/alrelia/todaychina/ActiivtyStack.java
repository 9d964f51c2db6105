package com.alrelia.todaychina;

import android.app.Activity;

import java.util.Stack;

/**
 * The screens that are open, newest last.
 */
public class ActiivtyStack {
	/**
	 * Created on first use without locking, so use it from the main thread only.
	 */
	private static ActiivtyStack instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	private ActiivtyStack() {
	}

	public static ActiivtyStack getAcitvityManager() {
		if (instance == null) {
			instance = new ActiivtyStack();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * Finishes the screen and forgets it.
	 */
	public void popActivity(Activity activity) {
		// Null is ignored. The screen is finished before it is removed.
		if (activity != null) {
			activity.finish();
			activityStack.remove(activity);
		}
	}
}
