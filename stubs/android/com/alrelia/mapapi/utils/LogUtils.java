/* Stand-in for the maker's map SDK (com.alrelia.mapapi.utils), not served: debug log tagged with the calling class (stand-in, see README) */
package com.alrelia.mapapi.utils;

import android.util.Log;

public class LogUtils {
	public static void d(String msg) {
		String caller = new Throwable().getStackTrace()[1].getClassName();
		Log.d(caller.substring(caller.lastIndexOf('.') + 1), String.valueOf(msg));
	}
}
