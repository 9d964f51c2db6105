/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: draws each PoiInfo's icon centred on its point (stand-in, see README) */
package com.alrelia.mapapi;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.alrelia.mapapi.search.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends Overlay {
	private final MapView mapView;
	private final List<PoiInfo> pois = new ArrayList<PoiInfo>();

	public PoiOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void addPoiInfo(PoiInfo poi) {
		pois.add(poi);
		mapView.invalidate();
	}

	/** Redraws after a PoiInfo changed. */
	public void notifyDataChanged() {
		mapView.invalidate();
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		for (PoiInfo poi : pois) {
			Drawable icon = poi.icon;
			if (poi.geoPoint == null || icon == null) continue;
			PointF p = mapView.toPixels(poi.geoPoint);
			canvas.save();
			canvas.translate(p.x - icon.getBounds().width() / 2f, p.y - icon.getBounds().height() / 2f);
			icon.draw(canvas);
			canvas.restore();
		}
	}
}
