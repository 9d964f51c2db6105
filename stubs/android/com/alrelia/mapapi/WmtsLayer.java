/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: a built-in WMTS source; keeps its type, fetches no tiles (stand-in, see README) */
package com.alrelia.mapapi;

public class WmtsLayer extends MapLayer {
	final MapType type;

	public WmtsLayer(MapType type) {
		super(type.name(), 0, 18);
		this.type = type;
	}
}
