/* Stand-in for the maker's map SDK (com.alrelia.mapapi.search), not served: a marked place, drawn by PoiOverlay (stand-in, see README) */
package com.alrelia.mapapi.search;

import android.graphics.drawable.Drawable;

import com.alrelia.mapapi.GeoPoint;

public class PoiInfo {
	public GeoPoint geoPoint;
	public Drawable icon;

	public PoiInfo(GeoPoint geoPoint, Drawable icon) {
		this.geoPoint = geoPoint;
		this.icon = icon;
	}
}
