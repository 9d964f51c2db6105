/* Stand-in for the maker's map SDK (com.alrelia.mapapi), not served: the device's position from LocationManager's last known fix, drawn as an arrow (turned by the compass) or a dot (stand-in, see README) */
package com.alrelia.mapapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements SensorEventListener {
	private final Context context;
	private final MapView mapView;
	private final Bitmap arrow;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Device heading in degrees clockwise from north, while the compass is on. */
	private float azimuth;

	public MyLocationOverlay(MapView mapView, Bitmap compass) {
		this(mapView.getContext(), mapView, compass);
	}

	public MyLocationOverlay(Context context, MapView mapView) {
		this(context, mapView, null);
	}

	private MyLocationOverlay(Context context, MapView mapView, Bitmap arrow) {
		this.context = context;
		this.mapView = mapView;
		this.arrow = arrow;
		paint.setColor(0xff2f80ed);
	}

	/** The newer of the GPS and network providers' last fixes, or null when there is none. */
	public GeoPoint getMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider
			}
		}
		return best == null ? null : new GeoPoint(best.getLongitude(), best.getLatitude());
	}

	public void enableCompass() {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (sensor != null) sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void disableCompass() {
		((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		azimuth = 0;
		mapView.invalidate();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] rotation = new float[9], orientation = new float[3];
		SensorManager.getRotationMatrixFromVector(rotation, event.values);
		SensorManager.getOrientation(rotation, orientation);
		azimuth = (float) Math.toDegrees(orientation[0]);
		mapView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		GeoPoint location = getMyLocation();
		if (location == null) return;
		PointF p = mapView.toPixels(location);
		if (arrow == null) {
			canvas.drawCircle(p.x, p.y, 8 * context.getResources().getDisplayMetrics().density, paint);
			return;
		}
		canvas.save();
		canvas.rotate(azimuth, p.x, p.y);
		canvas.drawBitmap(arrow, p.x - arrow.getWidth() / 2f, p.y - arrow.getHeight() / 2f, null);
		canvas.restore();
	}
}
