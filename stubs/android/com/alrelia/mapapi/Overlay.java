/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: something MapView draws over the map (stand-in, see README) */
package com.alrelia.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {
	abstract void draw(Canvas canvas, MapView mapView);
}
