/*
 * Robolectric tests of the map tab of NewMainActivity and of SearchActivity, which picks an area
 * and centres the map on it. Each test gets a freshly reset backend in setUp, builds a main
 * screen, and open() caches its map fragment, MapView and label into fields that the helpers and
 * assertions share. The map is driven through its zoom buttons and setMapCenter, and the label
 * text and map layers are then polled with waitFor, because the map's tile queries answer
 * asynchronously. The search helpers type, pick and row all work on the current `search` activity.
 * pick() calls open() again on the main screen it starts, so later assertions read the new screen.
 */
package com.alrelia.todaychina;

import static com.alrelia.todaychina.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.*;
import android.widget.Filter;

import com.alrelia.mapapi.*;
import com.alrelia.todaychina.activity.*;
import com.alrelia.todaychina.db.DBhelper;
import com.alrelia.todaychina.fragment.MapFragment;
import com.alrelia.todaychina.view.ImageWidget;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.*;

/** The map tab and the area search that centres it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.ThreadedFilter.class)
public class MapTest {
	/** Filters on a worker thread as Android does (on the main one SearchActivity waits forever). */
	@Implements(Filter.class)
	public static class ThreadedFilter {
		/**
		 * Robolectric injects the Filter instance that this shadow stands in for.
		 */
		@RealObject Filter real;

		@Implementation
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			// Calling through FilterReflector's @Direct method runs Filter's own implementation
			// rather than re-entering this shadow, which a plain real.filter call would do.
			Reflector.reflector(FilterReflector.class, real).filter(constraint, listener);
		}
	}

	/**
	 * Reflector target that exposes Filter's real filter method for the shadow above.
	 */
	@ForType(Filter.class)
	interface FilterReflector {
		@Direct
		void filter(CharSequence constraint, Filter.FilterListener listener);
	}

	/**
	 * These four are reassigned by open() each time a main screen is built, so they always point
	 * at the newest one.
	 */
	NewMainActivity main;
	MapFragment fragment;
	MapView map;
	TextView label;

	/**
	 * Tests set offline to make the backend's answers fail.
	 */
	standin.Backend backend;

	@Before
	public void setUp() throws Exception {
		// backend() also clears offline and the app's singleton statics, so no test inherits state
		// from an earlier one.
		backend = TestSupport.backend();
	}

	/**
	 * Expects the fragment tagged "map" to be present at once after setup(); otherwise getMapView
	 * fails with a NullPointerException.
	 */
	private void open(ActivityController<NewMainActivity> controller) {
		main = controller.get();
		fragment = (MapFragment) main.getFragmentManager().findFragmentByTag("map");
		map = fragment.getMapView();
		label = main.findViewById(R.id.widget_text);
	}

	/**
	 * Reads a private field by reflection; the caller's assignment fixes T, so a wrong type shows
	 * up as a ClassCastException there.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object of, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = of.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(of);
	}

	/**
	 * Steps one zoom button click at a time until the level matches, so a level the map cannot
	 * reach keeps this looping.
	 */
	private void zoomTo(int level) {
		while (map.getZoomLevel() != level) {
			main.findViewById(map.getZoomLevel() < level ? R.id.tv_zoom_in : R.id.tv_zoom_out).performClick();
		}
	}

	private void waitLabel(String text) {
		// Needs an exact match; the label is set asynchronously after the tile lookup.
		waitFor("label " + text, () -> text.equals(label.getText().toString()));
	}

	private static String daysAgo(int days) {
		// Uses the Asia/Shanghai calendar day; LocalDate.toString gives the ISO year-month-day
		// form with hyphens, as the label shows it.
		return LocalDate.now(ZoneId.of("Asia/Shanghai")).minusDays(days).toString();
	}

	@Test
	public void mapTabOpensWhereLeftWithRoadsZoomAndTheCentresImageryTime() throws Exception {
		ActivityController<NewMainActivity> first = Robolectric.buildActivity(NewMainActivity.class).setup();
		open(first);
		assertEquals(new GeoPoint(115.50134, 29.09793), map.getMapCenter());
		assertEquals("该层级无影像更新", label.getText().toString());
		// Child 0 of the map is the road toggle and child 1 is the subscribe button.
		ImageWidget road = (ImageWidget) map.getChildAt(0);
		View subscribe = map.getChildAt(1);
		MapLayer roads = field(fragment, "tianditu_mercator");
		assertTrue(map.contains(roads));
		// While the road layer is on the map, the toggle shows its pressed drawable; a click
		// removes the layer and switches it to the normal one.
		assertEquals(R.drawable.luwang_pressed, shadowOf(road.getImageView().getDrawable()).getCreatedFromResId());
		road.performClick();
		assertFalse(map.contains(roads));
		assertEquals(R.drawable.luwang_normal, shadowOf(road.getImageView().getDrawable()).getCreatedFromResId());

		zoomTo(2);
		// Level 2 is the floor, so zoom-out is disabled there.
		assertFalse(main.findViewById(R.id.tv_zoom_out).isEnabled());
		zoomTo(9);
		// At level 9 the label reports the centre tile's date and a whole-metre resolution printed
		// with two decimals.
		waitFor("time of the centre's tile", () -> label.getText().toString().matches("时间: \\d{4}-\\d\\d-\\d\\d 分辨率: \\d+\\.00m"));
		zoomTo(12);
		// The subscribe button stays hidden up to level 12 and appears at 13.
		assertEquals(View.INVISIBLE, subscribe.getVisibility());
		zoomTo(13);
		assertEquals(View.VISIBLE, subscribe.getVisibility());
		assertEquals(14, map.getMaxZoomLevel());
		zoomTo(14);
		assertFalse(main.findViewById(R.id.tv_zoom_in).isEnabled());
		// Moving the centre changes the allowed maximum from 14 to 15 without any zoom action.
		map.setMapCenter(new GeoPoint(116.4, 39.9));
		assertEquals(15, map.getMaxZoomLevel());

		// Pausing the first screen keeps its centre, and the next main screen opens there.
		first.pause();
		open(Robolectric.buildActivity(NewMainActivity.class).setup());
		assertEquals(new GeoPoint(116.4, 39.9), map.getMapCenter());
	}

	@Test
	public void labelAndLayerFollowTheTilesImageryOrError() throws Exception {
		open(Robolectric.buildActivity(NewMainActivity.class).setup());
		MapLayer normal = field(fragment, "realtimeChina_mercator"), fourM = field(fragment, "realtimeChina_mercator4m");
		// outside the bounds, newest imagery 4 m at levels 13-14, 16 m at 9-12
		map.setMapCenter(new GeoPoint(101.8, 35.0));
		zoomTo(12);
		// Polled by suffix only, because the date part is the backend's.
		waitFor("16 m time", () -> label.getText().toString().endsWith("16.00m"));
		zoomTo(13);
		// At 13 the 4 m date appears, three days back, and the 4 m layer replaces the normal one.
		waitLabel("时间: " + daysAgo(3) + " 分辨率: 4.00m");
		assertTrue(map.contains(fourM));
		assertFalse(map.contains(normal));
		zoomTo(12);
		waitFor("16 m again", () -> label.getText().toString().endsWith("16.00m"));
		// Back at 12, the normal layer returns.
		assertTrue(map.contains(normal));
		// inside the bounds, no 4 m: from 13 on, the newest 2 m time
		map.setMapCenter(new GeoPoint(116.04, 40.0));
		zoomTo(13);
		// Here level 13 gives the 2 m date from twelve days back.
		waitLabel("时间: " + daysAgo(12) + " 分辨率: 2.00m");
		// outside China there is no imagery
		map.setMapCenter(new GeoPoint(60.0, 40.0));
		waitLabel("该区域暂无影像更新");
		// With the backend offline, a new centre ends in the network error label.
		backend.offline = true;
		map.setMapCenter(new GeoPoint(100.0, 30.0));
		waitLabel("网络错误");
	}

	@Test
	public void boundsComeFromTheAssetsWhenTheirServerFails() throws Exception {
		backend.offline = true;
		open(Robolectric.buildActivity(NewMainActivity.class).setup());
		zoomTo(11);
		GeoPoint[] beijing = {new GeoPoint(116.4, 39.9), new GeoPoint(116.6, 40.1)};
		waitFor("bounds", () -> {
			// Alternates between two Beijing points on each poll, so every poll sets a new centre
			// and the maximum zoom is recomputed once the asset bounds are ready.
			map.setMapCenter(beijing[map.getMapCenter().equals(beijing[0]) ? 1 : 0]);
			return map.getMaxZoomLevel() == 15;
		});
	}

	@Test
	public void searchPicksAreaRecordsHistoryAndCentresMap() throws Exception {
		// Seeds nine history rows with an unknown adminId, each a day apart, older than anything
		// the test adds.
		SQLiteDatabase db = new DBhelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (int i = 0; i < 9; i++) {
			db.execSQL("insert into area(name, adminId, time) values('旧记录" + i + "', '9999', '2020-01-0" + (i + 1) + "')");
		}
		db.close();
		open(Robolectric.buildActivity(NewMainActivity.class).setup());
		main.findViewById(R.id.main_search).performClick();
		// The search button starts SearchActivity, which TestSupport.next builds from the started
		// intent.
		search = TestSupport.next(main, SearchActivity.class).get();
		// an old area that the centre lookup doesn't know: the dialog goes with a notice
		list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
		// Waits for both the toast and the dismissed progress dialog.
		waitFor("notice", () -> "服务器维护中...".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
		type("杭州", 2);
		// The query yields two rows: the city, then its district.
		assertEquals("浙江省杭州市\n浙江省杭州市西湖区\n", row(0) + row(1));
		pick(1);
		assertEquals(new GeoPoint(120.147376, 30.272934), map.getMapCenter());
		// Picking the district row centres on it at level 12.
		assertEquals(12, map.getZoomLevel());

		// an empty box lists the history; picked again from it, an area is refreshed, not doubled
		type("", 10);
		// History rows show the name, then the date with slashes instead of hyphens; the newest
		// comes first.
		assertEquals("浙江省杭州市西湖区\n" + daysAgo(9).replace('-', '/') + "\n", row(0));
		pick(0);
		assertEquals(new GeoPoint(120.147376, 30.272934), map.getMapCenter());
		// Still ten rows after picking the district again, so the entry was updated rather than
		// added twice.
		type("", 10);

		// at most ten: an eleventh drops the oldest
		type("杭州", 2);
		pick(0);
		// A city row zooms to 10, and the Beijing row below zooms to 6.
		assertEquals(10, map.getZoomLevel());
		type("北京", 3);
		pick(0);
		assertEquals(6, map.getZoomLevel());
		type("", 10);
		String history = "";
		// Joins the ten history rows into one string for the checks below.
		for (int i = 0; i < 10; i++) history += row(i);
		assertTrue(history, history.contains("北京市") && history.contains("浙江省杭州市\n") && history.contains("西湖区"));
		// Nine seeded rows plus three distinct new areas make twelve; ten are kept, so the two
		// oldest seeded rows are the ones dropped.
		assertFalse(history, history.contains("旧记录0") || history.contains("旧记录1"));

		backend.offline = true;
		// Offline, pick() does not wait for the main screen, and the network toast follows
		// instead.
		pick(0);
		waitFor("toast", () -> "请检查您的网络...".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Set by the test before type, pick or row is used.
	 */
	SearchActivity search;

	/** Types into the search box ("": the clear button) and waits for that many rows. */
	private void type(String text, int rows) {
		if (text.isEmpty()) {
			search.findViewById(R.id.btn_ok_search).performClick();
		} else {
			((AutoCompleteTextView) search.findViewById(R.id.search_edit)).setText(text);
		}
		// If the row count never matches, waitFor fails after its 15 s limit.
		waitFor(rows + " rows", () -> list().getAdapter().getCount() == rows);
	}

	private ListView list() {
		// One list shows both the search results and the history.
		return search.findViewById(R.id.listView_record);
	}

	/** Picks a row; unless offline, the main screen opens. */
	private void pick(int position) {
		// Passes the position as the row id too, and builds the row view fresh with no view to
		// reuse.
		list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
		if (!backend.offline) {
			// The main screen starts only after the area lookup answers, so the test polls for the
			// started intent.
			waitFor("main screen", () -> shadowOf(search).peekNextStartedActivity() != null);
			// Rebinds main, map and label to the new screen.
			open(TestSupport.next(search, NewMainActivity.class));
		}
	}

	private String row(int position) {
		// Returns the row's visible texts, each followed by a newline.
		return TestSupport.shownText(list().getAdapter().getView(position, null, list()));
	}
}
