/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: a rectangle or polygon in lon/lat drawn with a Paint (stand-in, see README) */
package com.alrelia.mapapi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class GraphicsItem {
	private Paint paint = new Paint();
	private GeoPoint[] points = new GeoPoint[0];

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public void setPolygon(GeoPoint[] points) {
		this.points = points;
	}

	/** The box with corners a and b. */
	public void setRectangle(GeoPoint a, GeoPoint b) {
		points = new GeoPoint[] { a, new GeoPoint(b.getLongitude(), a.getLatitude()), b,
				new GeoPoint(a.getLongitude(), b.getLatitude()) };
	}

	void draw(Canvas canvas, MapView mapView) {
		if (points.length < 2) return;
		Path path = new Path();
		for (int i = 0; i < points.length; i++) {
			PointF p = mapView.toPixels(points[i]);
			if (i == 0) path.moveTo(p.x, p.y);
			else path.lineTo(p.x, p.y);
		}
		path.close();
		canvas.drawPath(path, paint);
	}
}
