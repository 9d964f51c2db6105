/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: a vector layer; the app only declares one (stand-in, see README) */
package com.alrelia.mapapi;

public class VectorLayer extends MapLayer {
	VectorLayer(String name, int minZoomLevel, int maxZoomLevel) {
		super(name, minZoomLevel, maxZoomLevel);
	}
}
