/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: a Web Mercator tile layer (WMS or WMTS service); keeps its parameters and time string, fetches no tiles (stand-in, see README) */
package com.alrelia.mapapi;

public class SphericalMercatorLayer extends MapLayer {
	final MapType type;
	final String url, format, layers, styles, tileMatrixSet;
	final GeoPoint leftTop, rightBottom;
	int[] resZoomLevels;
	String[] resParams;
	String timeString = "";

	/** A WMS service giving Web Mercator tiles. */
	public SphericalMercatorLayer(String name, String url, String format, String layers, int minZoomLevel, int maxZoomLevel,
			String styles, GeoPoint leftTop, GeoPoint rightBottom) {
		this(name, null, url, format, layers, styles, null, minZoomLevel, maxZoomLevel, leftTop, rightBottom);
	}

	/** A WMTS service; '#' in the url stands for the server number. */
	public SphericalMercatorLayer(String layer, String url, String tileMatrixSet, String style, String format,
			int minZoomLevel, int maxZoomLevel, GeoPoint leftTop, GeoPoint rightBottom) {
		this(layer, null, url, format, layer, style, tileMatrixSet, minZoomLevel, maxZoomLevel, leftTop, rightBottom);
	}

	public SphericalMercatorLayer(MapType type) {
		this(type.name(), type, null, null, null, null, null, 0, 18, null, null);
	}

	private SphericalMercatorLayer(String name, MapType type, String url, String format, String layers, String styles,
			String tileMatrixSet, int minZoomLevel, int maxZoomLevel, GeoPoint leftTop, GeoPoint rightBottom) {
		super(name, minZoomLevel, maxZoomLevel);
		this.type = type;
		this.url = url == null ? null : url.trim();
		this.format = format;
		this.layers = layers;
		this.styles = styles;
		this.tileMatrixSet = tileMatrixSet;
		this.leftTop = leftTop;
		this.rightBottom = rightBottom;
	}

	/** params[i] is added to the requests up to zoom level zoomLevels[i]. */
	public void setResArray(int[] zoomLevels, String[] params) {
		resZoomLevels = zoomLevels;
		resParams = params;
	}

	/** Extra query text (times, resolution) added to each tile request. */
	public void setTimeString(String timeString) {
		this.timeString = timeString;
	}

	public String getTimeString() {
		return timeString;
	}
}
