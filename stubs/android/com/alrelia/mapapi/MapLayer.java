/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: a layer of the map; the stand-in keeps its parameters and fetches no tiles (stand-in, see README) */
package com.alrelia.mapapi;

public abstract class MapLayer {
	final String name;
	final int minZoomLevel;
	final int maxZoomLevel;

	MapLayer(String name, int minZoomLevel, int maxZoomLevel) {
		this.name = name;
		this.minZoomLevel = minZoomLevel;
		this.maxZoomLevel = maxZoomLevel;
	}
}
