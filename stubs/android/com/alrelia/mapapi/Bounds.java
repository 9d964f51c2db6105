/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: a lon/lat box given west, south, east, north in degrees (stand-in, see README) */
package com.alrelia.mapapi;

public class Bounds {
	private final double west, south, east, north;

	/** An empty box: it contains no point. */
	public Bounds() {
		this(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
	}

	public Bounds(double west, double south, double east, double north) {
		this.west = west;
		this.south = south;
		this.east = east;
		this.north = north;
	}

	public boolean containsLonLat(GeoPoint p) {
		return p.getLongitude() >= west && p.getLongitude() <= east
				&& p.getLatitude() >= south && p.getLatitude() <= north;
	}

	/** Width in degrees of longitude. */
	public double getWidth() {
		return east - west;
	}

	/** Height in degrees of latitude. */
	public double getHeight() {
		return north - south;
	}
}
