/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: the map view. It keeps the real map state (centre, zoom,
 * layers, overlays, widgets) in Web Mercator with 256-pixel tiles, turns touches into map points, and draws its overlays on a
 * plain background: it neither fetches nor draws tiles (stand-in, see README) */
package com.alrelia.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private static final double MAX_LATITUDE = 85.0511287798;

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 0;
	private int minZoomLevel = 0;
	private int maxZoomLevel = 18;
	/** Degrees of longitude per pixel at zoom level 0. */
	private double maxResolution = 360.0 / 256;

	private final List<MapLayer> layers = new ArrayList<MapLayer>();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MyLocationOverlay myLocationOverlay;

	private MapViewRefreshListener refreshListener;
	private MapTouchListener touchListener;
	private Runnable singleUpListener;
	private final GestureDetector gestureDetector;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		if (getBackground() == null) setBackgroundColor(0xffe9e5dc);
		gestureDetector = new GestureDetector(context, new Gestures());
	}

	public void setMapCenter(GeoPoint p) {
		if (p == null) return;
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitude()));
		GeoPoint c = lat == p.getLatitude() ? p : new GeoPoint(p.getLongitude(), lat);
		if (c.equals(center)) return;
		center = c;
		invalidate();
		if (refreshListener != null) refreshListener.onMapCenterChanged(center);
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** Sets the level, kept within the min and max levels. */
	public void setZoomLevel(int level) {
		int z = Math.max(minZoomLevel, Math.min(maxZoomLevel, level));
		if (z == zoomLevel) return;
		zoomLevel = z;
		invalidate();
		if (refreshListener != null) refreshListener.onZoomChanged(zoomLevel);
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setMinZoomlevel(int level) {
		minZoomLevel = level;
		if (zoomLevel < level) setZoomLevel(level);
	}

	public void setMaxZoomlevel(int level) {
		maxZoomLevel = level;
		if (zoomLevel > level) setZoomLevel(level);
	}

	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	/** Degrees of longitude per pixel at zoom level 0. */
	public void setMaxResolution(double degreesPerPixel) {
		maxResolution = degreesPerPixel;
		invalidate();
	}

	/** The shown area, from the centre, the zoom level and the view's size. */
	public Bounds getViewBounds() {
		double res = resolution();
		double x = center.getLongitude(), y = mercatorY(center.getLatitude());
		return new Bounds(x - getWidth() / 2.0 * res, latitude(y - getHeight() / 2.0 * res),
				x + getWidth() / 2.0 * res, latitude(y + getHeight() / 2.0 * res));
	}

	public void addLayer(MapLayer layer) {
		if (!layers.contains(layer)) layers.add(layer);
		invalidate();
	}

	public void removeLayer(MapLayer layer) {
		layers.remove(layer);
		invalidate();
	}

	/** Puts newLayer where oldLayer is; nothing happens when oldLayer is not on the map. */
	public void replaceLayer(MapLayer newLayer, MapLayer oldLayer) {
		int i = layers.indexOf(oldLayer);
		if (i < 0) return;
		if (layers.contains(newLayer)) layers.remove(i);
		else layers.set(i, newLayer);
		invalidate();
	}

	public boolean contains(MapLayer layer) {
		return layers.contains(layer);
	}

	/** Reloads a layer after its parameters changed. */
	public void refreshData(MapLayer layer) {
		if (layers.contains(layer)) invalidate();
	}

	public void refresh() {
		invalidate();
	}

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
		invalidate();
	}

	public void setMyLocationOverlay(MyLocationOverlay overlay) {
		myLocationOverlay = overlay;
		invalidate();
	}

	/** Adds a view over the map, placed by its own layout params. */
	public void addWidget(View widget) {
		addView(widget);
	}

	/** The stand-in has no built-in widgets (zoom buttons, scale) to hide. */
	public void disableAllBuildinWidget() {
	}

	/** The stand-in draws no logo. */
	public void disableLogo() {
	}

	public void setMapViewRefreshListener(MapViewRefreshListener listener) {
		refreshListener = listener;
	}

	public void setMapTouchListenner(MapTouchListener listener) {
		touchListener = listener;
	}

	/** Run each time the last finger leaves the map. */
	public void setOnSingleUpListener(Runnable listener) {
		singleUpListener = listener;
	}

	public void onPause() {
	}

	public void onResume() {
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP && singleUpListener != null) singleUpListener.run();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
		if (myLocationOverlay != null) myLocationOverlay.draw(canvas, this);
	}

	/** Screen position of a map point. */
	PointF toPixels(GeoPoint p) {
		double res = resolution();
		return new PointF((float) (getWidth() / 2.0 + (p.getLongitude() - center.getLongitude()) / res),
				(float) (getHeight() / 2.0 - (mercatorY(p.getLatitude()) - mercatorY(center.getLatitude())) / res));
	}

	/** Map point at a screen position. */
	GeoPoint fromPixels(float px, float py) {
		double res = resolution();
		return new GeoPoint(center.getLongitude() + (px - getWidth() / 2.0) * res,
				latitude(mercatorY(center.getLatitude()) - (py - getHeight() / 2.0) * res));
	}

	private double resolution() {
		return maxResolution / Math.pow(2, zoomLevel);
	}

	/** Mercator y of a latitude, in degrees like the longitude. */
	private static double mercatorY(double lat) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	private static double latitude(double mercatorY) {
		return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(mercatorY))) - Math.PI / 2);
	}

	private class Gestures extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (touchListener != null) touchListener.onTap(fromPixels(e.getX(), e.getY()));
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (touchListener == null || !touchListener.onDoubleTap(fromPixels(e.getX(), e.getY()))) {
				setZoomLevel(zoomLevel + 1);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (touchListener != null) touchListener.onLongPress(fromPixels(e.getX(), e.getY()));
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			setMapCenter(fromPixels(getWidth() / 2f + dx, getHeight() / 2f + dy));
			return true;
		}
	}
}
