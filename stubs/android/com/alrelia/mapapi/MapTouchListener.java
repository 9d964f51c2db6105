/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: MapView's touches as map points (stand-in, see README) */
package com.alrelia.mapapi;

public interface MapTouchListener {
	void onTap(GeoPoint p);

	void onLongPress(GeoPoint p);

	/** Returns true when handled; otherwise the map zooms in one level. */
	boolean onDoubleTap(GeoPoint p);
}
