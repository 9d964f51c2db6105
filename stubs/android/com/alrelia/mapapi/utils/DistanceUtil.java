/* Stand-in for the maker's map SDK (com.alrelia.mapapi.utils), not served: distances in metres on the earth's sphere (haversine) (stand-in, see README) */
package com.alrelia.mapapi.utils;

public class DistanceUtil {
	private static final double EARTH_RADIUS = 6371008.8;

	/** Metres between two latitudes along a meridian. */
	public static double getLatDistance(double lat1, double lat2) {
		return distance(0, lat1, 0, lat2);
	}

	/** Metres between two longitudes at the given latitude. */
	public static double getLngDistance(double lng1, double lng2, double lat) {
		return distance(lng1, lat, lng2, lat);
	}

	private static double distance(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
