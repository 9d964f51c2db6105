package com.alrelia.todaychina.util;

/**
 * Work for SimpleTask: doInBackground runs on a worker thread, then onFinish on the main thread.
 */
public interface Runner {
	void doInBackground();

	/**
	 * SimpleTask calls this even when doInBackground threw.
	 */
	void onFinish();
}
