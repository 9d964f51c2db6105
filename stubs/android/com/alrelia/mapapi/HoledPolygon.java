/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: a polygon with holes; the app only declares maps of them (stand-in, see README) */
package com.alrelia.mapapi;

public class HoledPolygon {
}
