/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: a point as longitude and latitude in degrees (stand-in, see README) */
package com.alrelia.mapapi;

import java.io.Serializable;

public class GeoPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double longitude;
	private final double latitude;

	public GeoPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public GeoPoint(String longitude, String latitude) {
		this(Double.parseDouble(longitude.trim()), Double.parseDouble(latitude.trim()));
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) return false;
		GeoPoint p = (GeoPoint) o;
		return Double.compare(longitude, p.longitude) == 0 && Double.compare(latitude, p.latitude) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(longitude) + Double.hashCode(latitude);
	}
}
