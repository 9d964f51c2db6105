/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: told by MapView of each centre and zoom change (stand-in, see README) */
package com.alrelia.mapapi;

public interface MapViewRefreshListener {
	void onMapCenterChanged(GeoPoint center);

	void onZoomChanged(int zoomLevel);
}
