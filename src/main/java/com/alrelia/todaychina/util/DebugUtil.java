package com.alrelia.todaychina.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.alrelia.todaychina.config.Const;

/**
 * Debug output that is shown only while this is not a release build (Const.RELEASE_VERSION).
 */
public class DebugUtil {
	private static final String TAG = "todaychina";
	private static Context mContext;

	public static void init(Context context) {
		// Keeps the application context, so holding it in a static field does not retain an
		// activity.
		mContext = context.getApplicationContext();
	}

	public static void logOne(String msg) {
		if (!Const.RELEASE_VERSION) {
			// String.valueOf turns a null message into "null".
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void toast(Object obj) {
		// Does nothing until init has been called.
		if (!Const.RELEASE_VERSION && mContext != null) {
			Toast.makeText(mContext, String.valueOf(obj), Toast.LENGTH_SHORT).show();
		}
	}
}
