/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: an OGC WMS layer over a lon/lat extent; keeps its parameters, fetches no tiles (stand-in, see README) */
package com.alrelia.mapapi;

public class WmsLayer extends MapLayer {
	final String url;
	final GeoPoint leftTop, rightBottom;

	public WmsLayer(String layers, String url, int minZoomLevel, int maxZoomLevel, GeoPoint leftTop, GeoPoint rightBottom) {
		super(layers, minZoomLevel, maxZoomLevel);
		this.url = url;
		this.leftTop = leftTop;
		this.rightBottom = rightBottom;
	}
}
