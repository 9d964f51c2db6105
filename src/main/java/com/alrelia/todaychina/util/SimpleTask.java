package com.alrelia.todaychina.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runner's doInBackground on a new thread and then its onFinish on the main thread.
 */
public class SimpleTask {
	private final Runner runner;
	/**
	 * Bound to the main looper, so execute may be called from any thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SimpleTask(Runner runner) {
		this.runner = runner;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An exception here is only printed and onFinish still runs, so onFinish must cope
				// with work that did not complete.
				try {
					runner.doInBackground();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						runner.onFinish();
					}
				});
			}
		}).start();
	}
}
