package com.alrelia.todaychina.action;

import android.content.Context;

/**
 * The map service of the search screen.
 */
public class MapServiceImpl {
	private Context mContext;

	public MapServiceImpl(Context context) {
		this.mContext = context;
	}
}
