/* Stand-in for the maker's map SDK (com.alrelia.mapapi.utils), not served: dp to pixels (stand-in, see README) */
package com.alrelia.mapapi.utils;

import android.content.Context;

public class ResourseUtil {
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
