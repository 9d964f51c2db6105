/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: draws its GraphicsItems (stand-in, see README) */
package com.alrelia.mapapi;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay extends Overlay {
	private final List<GraphicsItem> items = new ArrayList<GraphicsItem>();

	public void addGraphic(GraphicsItem item) {
		items.add(item);
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (GraphicsItem item : items) {
			item.draw(canvas, mapView);
		}
	}
}
