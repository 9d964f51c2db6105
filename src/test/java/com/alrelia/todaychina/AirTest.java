/*
 * Robolectric tests for the monitor tab's air-quality panel. setUp opens NewMainActivity, switches
 * to the monitor fragment, lays the window out at 720x1280 so the map has a size, and waits for
 * the five dates. Each test moves the selected point by touching the map or by faking a GPS fix
 * and pressing the location button. It then compares the five slots with Backend.aqiAt for that
 * point. The fragment's layers, marker and road widget are read from private fields by reflection.
 */
package com.alrelia.todaychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.MapView;
import com.alrelia.mapapi.SphericalMercatorLayer;
import com.alrelia.mapapi.search.PoiInfo;
import com.alrelia.todaychina.view.ImageWidget;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** The air-quality tab of the main screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AirTest {
	/**
	 * The five reading slots, day 1 first. A slot still showing 加载 has no reading yet.
	 */
	private static final int[] NUMBERS = {R.id.air_number_1, R.id.air_number_2, R.id.air_number_3, R.id.air_number_4, R.id.air_number_5};
	private Backend backend;
	private NewMainActivity main;
	private Fragment air;
	private MapView map;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		// Cleared before and after each test, so an override set by the band test cannot carry
		// over.
		backend.aqiOverride = null;
		main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		main.findViewById(R.id.ll_tab_monitor).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		air = main.getFragmentManager().findFragmentByTag("monitor");
		map = view(R.id.mapview);
		View root = main.getWindow().getDecorView();
		// The map would otherwise have no size, and touch offsets from its centre would land
		// nowhere.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		// the dates' answer (over https) lands in this test, not in the next one
		TestSupport.waitFor("dates", () -> !text(R.id.air_date_1).equals("--/--"));
	}

	@After
	public void tearDown() {
		backend.aqiOverride = null;
	}

	@Test
	public void opensWithFiveDatesLayerTimeAndTheCentresReadings() throws Exception {
		TestSupport.waitFor("readings", this::loaded);
		SimpleDateFormat day = new SimpleDateFormat("MM/dd");
		int[] dates = {R.id.air_date_1, R.id.air_date_2, R.id.air_date_3, R.id.air_date_4, R.id.air_date_5};
		for (int i = 0; i < 5; i++) {
			// Slot i shows Backend.aqiTime(i+1) formatted as MM/dd. The AQI layer's time string
			// uses day 1.
			assertEquals(day.format(new Date(backend.aqiTime(i + 1))), text(dates[i]));
		}
		assertEquals("&etime=" + backend.aqiTime(1), ((SphericalMercatorLayer) field("realtimeChina_mercator")).getTimeString());
		assertReadings(map.getMapCenter());
	}

	@Test
	public void tapOrLocationButtonMovesMarkerAndLoadsThatPointsReadings() throws Exception {
		TestSupport.waitFor("first readings", this::loaded);
		GeoPoint c = map.getMapCenter();
		// Longitude change per pixel at the current zoom, as the assertion below uses it: a tap 45
		// px right of centre must move the point by 45 of these.
		double res = 0.703125 / Math.pow(2, map.getZoomLevel());
		// A down and an up at the same spot with no wait form a tap. Being 10 px above centre
		// gives a higher latitude.
		touch(MotionEvent.ACTION_DOWN, 45, -10);
		touch(MotionEvent.ACTION_UP, 45, -10);
		GeoPoint p = ((PoiInfo) field("selectLoc")).geoPoint;
		assertEquals(c.getLongitude() + 45 * res, p.getLongitude(), 1e-9);
		assertTrue(p.getLatitude() > c.getLatitude());
		// Right after the tap, the panel shows its loading texts until the readings arrive.
		assertEquals("正在加载", text(R.id.air_situation_now));
		assertEquals("加载", text(R.id.air_number_1));
		assertReadings(p);

		locate(104.5, 30.5);
		GeoPoint here = new GeoPoint(104.5, 30.5);
		assertEquals(here, map.getMapCenter());
		assertEquals(here, ((PoiInfo) field("selectLoc")).geoPoint);
		assertEquals("正在加载", text(R.id.air_situation_now));
		assertReadings(here);

		// one point, first at the lowest level, then zoomed in: read at the new level's tile
		GeoPoint edge = new GeoPoint(104.99, 30.5);
		// The zoom-2 readings must finish loading before the zoom changes, so the two requests for
		// this point do not overlap.
		map.setZoomLevel(2);
		locate(104.99, 30.5);
		TestSupport.waitFor("coarse readings", this::loaded);
		map.setZoomLevel(16);
		locate(104.99, 30.5);
		assertReadings(edge);
	}

	@Test
	public void eachBandFromItsEdgeAndAnEmptyAnswerKeepsLoading() throws Exception {
		TestSupport.waitFor("first readings", this::loaded);
		// Each row holds the override, the expected slot-1 number, the slot-1 label and the slot-1
		// colour. 49.6 rounds to 50 but stays in the first band, while 50.0 starts the second. 500
		// fits no band: slot 1 keeps its loading texts and the current label reads 加载失败.
		Object[][] bands = {{49.6, "50", "优", R.drawable.air_best}, {50.0, "50", "良", R.drawable.air_better},
				{100.0, "100", "轻度污染", R.drawable.air_little_better}, {150.0, "150", "中度污染", R.drawable.air_normal},
				{200.0, "200", "重度污染", R.drawable.air_worse}, {300.0, "300", "严重污染", R.drawable.air_worst},
				{500.0, "加载", "正在", R.drawable.air_worst}};
		for (Object[] band : bands) {
			backend.aqiOverride = (Double) band[0];
			locate(104.5, 30.5);
			// For 500, loaded() never becomes true, so the wait needs only the current label to
			// leave 正在加载.
			boolean outside = band[0].equals(500.0);
			TestSupport.waitFor("readings " + band[0], () -> !text(R.id.air_situation_now).equals("正在加载") && (outside || loaded()));
			assertEquals(band[1], text(R.id.air_number_1));
			assertEquals(band[2], text(R.id.air_situation_1));
			assertEquals((int) band[3], shadowOf(((ImageView) view(R.id.air_color_1)).getBackground()).getCreatedFromResId());
			// The current reading is the override rounded, so 49.6 shows as 50.
			assertEquals(String.valueOf(Math.round((Double) band[0])), text(R.id.air_number_now));
			assertEquals(outside ? "加载失败" : band[2], text(R.id.air_situation_now));
		}

		// Longitude 150 gets empty answers: five toasts, one per day, while every slot stays on
		// its loading text.
		int toasts = ShadowToast.shownToastCount();
		locate(150.0, 30.5);
		TestSupport.waitFor("five empty answers", () -> ShadowToast.shownToastCount() == toasts + 5);
		assertEquals("正在加载", text(R.id.air_situation_now));
		for (int id : NUMBERS) {
			assertEquals("加载", text(id));
		}
	}

	@Test
	public void historyPanelOpensAndClosesWithItsArrow() {
		// The panel starts visible. Each click toggles it and swaps the arrow's drawable.
		View arrow = view(R.id.control_monitor), history = view(R.id.air_history);
		assertEquals(View.VISIBLE, history.getVisibility());
		arrow.performClick();
		assertEquals(View.GONE, history.getVisibility());
		assertEquals(R.drawable.xiala, shadowOf(((ImageView) arrow).getDrawable()).getCreatedFromResId());
		arrow.performClick();
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(R.drawable.shouqi, shadowOf(((ImageView) arrow).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void longPressHidesAqiUntilTouchUpAndRoadWidgetTogglesRoads() throws Exception {
		Object aqi = field("realtimeChina_mercator"), road = field("tianditu_mercator");
		ImageWidget widget = (ImageWidget) field("roadWidget");
		View panel = view(R.id.layout_air);
		// Runs twice, with roads on and then off, because the widget click at the end of the first
		// pass turns roads off.
		for (boolean roadOn : new boolean[] {true, false}) {
			assertEquals(roadOn, map.contains((SphericalMercatorLayer) road));
			touch(MotionEvent.ACTION_DOWN, 0, 0);
			// Holding for a second counts as a long press. The AQI layer, the panel and the widget
			// stay hidden until the finger lifts, and the road layer keeps its state throughout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(map.contains((SphericalMercatorLayer) aqi));
			assertEquals(View.INVISIBLE, panel.getVisibility());
			assertEquals(View.INVISIBLE, widget.getVisibility());
			touch(MotionEvent.ACTION_UP, 0, 0);
			assertTrue(map.contains((SphericalMercatorLayer) aqi));
			assertEquals(roadOn, map.contains((SphericalMercatorLayer) road));
			assertEquals(View.VISIBLE, panel.getVisibility());
			assertEquals(View.VISIBLE, widget.getVisibility());
			widget.performClick();
			assertEquals(!roadOn, map.contains((SphericalMercatorLayer) road));
			assertEquals(roadOn ? R.drawable.luwang_normal : R.drawable.luwang_pressed,
					shadowOf(widget.getImageView().getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * True only when no slot shows 加载 and the current reading is not --.
	 */
	private boolean loaded() {
		for (int id : NUMBERS) {
			if (text(id).equals("加载")) {
				return false;
			}
		}
		return !text(R.id.air_number_now).equals("--");
	}

	private void locate(double lon, double lat) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		// The fix becomes the GPS last-known location before the location button is pressed.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		main.findViewById(R.id.main_location).performClick();
	}

	private void touch(int action, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, map.getWidth() / 2f + dx, map.getHeight() / 2f + dy, 0);
		map.dispatchTouchEvent(e);
		e.recycle();
	}

	private void assertReadings(GeoPoint p) {
		for (int i = 0; i < 5; i++) {
			// Each slot is awaited on its own because the answers arrive separately. The expected
			// value is truncated to an int before comparing.
			int expected = (int) backend.aqiAt(p.getLongitude(), p.getLatitude(), i + 1);
			final int id = NUMBERS[i];
			TestSupport.waitFor("reading " + (i + 1), () -> !text(id).equals("加载"));
			assertEquals("slot " + (i + 1), String.valueOf(expected), text(id));
		}
		// The current reading and label must mirror slot 1.
		assertEquals(text(R.id.air_number_1), text(R.id.air_number_now));
		assertEquals(text(R.id.air_situation_1), text(R.id.air_situation_now));
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) air.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private Object field(String name) throws Exception {
		Field f = air.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(air);
	}
}
