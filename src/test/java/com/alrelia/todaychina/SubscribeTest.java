/*
 * Robolectric tests of subscriptions. They frame an area in SubcribeActivity, name it in
 * SubcribeNameActivity, list its updates in SubscribeDetailActivity, and view imagery in
 * SeeMapActivity. The activities are built by hand from the intents that each screen starts. Their
 * results are fed back with receiveResult, because Robolectric does not chain screens itself.
 * Static helpers log in, type, click and read the screen, and also read private map state by
 * reflection through MapTest.field. Each test starts with a reset backend, and tearDown removes
 * the subscriptions the tests may have added, so counts stay stable.
 */
package com.alrelia.todaychina;

import static com.alrelia.todaychina.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.*;

import com.alrelia.mapapi.*;
import com.alrelia.todaychina.activity.*;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.fragment.MapFragment;
import com.alrelia.todaychina.model.SubscribeUpdate;
import com.alrelia.todaychina.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** Subscribing a framed area, its updates, and the imagery viewer. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
	/**
	 * The area name that the main tests subscribe to and look for in the feed.
	 */
	static final String NAME = "奥体中心";
	Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
	}

	@After
	public void tearDown() {
		// Removes every name these tests try to save, under the test phone number.
		for (String name : new String[] {NAME, "区域0", "区域1", "区域2"}) {
			backend.removeSubscription(Backend.PHONE, name);
		}
	}

	/**
	 * Logs in through the real login screen and waits until a ticket is stored.
	 */
	static void login() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username_et, Backend.PHONE);
		type(login, R.id.login_password_et, Backend.PASSWORD);
		click(login, R.id.btn_submit_login);
		waitFor("login", () -> !"".equals(new UserSharedPrefs(login).getTGT()));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static SubcribeActivity framing() {
		// Opens the framing screen centred on the Olympic area point at level 13, the same point
		// the assertions expect back.
		return Robolectric.buildActivity(SubcribeActivity.class, new Intent().putExtra("x", 116.39).putExtra("y", 39.99).putExtra("z", 13)).setup().get();
	}

	/** Saves a subscription of that name on the naming screen the intent opens. */
	static SubcribeNameActivity save(Intent toName, String name) {
		SubcribeNameActivity screen = Robolectric.buildActivity(SubcribeNameActivity.class, toName).setup().get();
		type(screen, R.id.et_subscription_name, name);
		click(screen, R.id.tv_save);
		waitFor("answer", screen::isFinishing);
		return screen;
	}

	static MapView map(Activity activity) {
		// Each screen here hosts its map in the fragment with id map_fragment.
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment)).getMapView();
	}

	static View shown(Activity activity, String text) {
		// Returns the first view that shows the text, or null when none does.
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void subscribeTheFramedAreaAndTheFeedShowsIt() {
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		MapView map = ((MapFragment) main.getFragmentManager().findFragmentByTag("map")).getMapView();
		map.setMapCenter(new GeoPoint(116.39, 39.99));
		while (map.getZoomLevel() < 13) click(main, R.id.tv_zoom_in);
		// Child 1 of the map is the subscribe button, which appears only from level 13.
		map.getChildAt(1).performClick();
		SubcribeActivity sub = TestSupport.next(main, SubcribeActivity.class).get();
		click(sub, R.id.tv_subscribe);
		// Logged out, subscribing shows the login toast and opens LoginActivity.
		assertEquals("请先登录", toast());
		TestSupport.next(sub, LoginActivity.class);
		login();

		// the frame: a square as wide as the bounds view, whose span is sent
		MapView subMap = map(sub);
		View frame = sub.findViewById(R.id.bounds);
		// The frame is a square as wide as the bounds view, centred vertically; for example, a
		// height of 1000 and a width of 600 put its top at 200.
		int w = frame.getWidth(), top = (frame.getHeight() - w) / 2;
		Bitmap drawn = Bitmap.createBitmap(w, frame.getHeight(), Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(drawn));
		// The pixel one row from the view's top lies above the square, so it is transparent, while
		// the rows just inside the square's top and bottom edges are drawn.
		assertEquals(0, drawn.getPixel(w / 2, 1));
		assertTrue(drawn.getPixel(w / 2, top + 1) != 0 && drawn.getPixel(w / 2, top + w - 2) != 0);
		click(sub, R.id.tv_subscribe);
		Intent toName = shadowOf(sub).peekNextStartedActivity();
		assertEquals(new GeoPoint(116.39, 39.99), toName.getSerializableExtra("center"));
		// Degrees of longitude per pixel of the framing map; the latitude span per pixel is
		// smaller by cos(39.99°), about 0.766, which is where spanY's 1% tolerance comes from.
		double perPixel = subMap.getViewBounds().getWidth() / subMap.getWidth(), latPerPixel = perPixel * Math.cos(Math.toRadians(39.99));
		assertEquals(w * perPixel, toName.getDoubleExtra("spanX", 0), 1e-9);
		assertEquals(w * latPerPixel, toName.getDoubleExtra("spanY", 0), w * latPerPixel * 0.01);

		// Saving with an empty name is refused with a toast.
		click(Robolectric.buildActivity(SubcribeNameActivity.class, toName).setup().get(), R.id.tv_save);
		assertEquals("名字不能为空", toast());
		SubcribeNameActivity name = save(toName, NAME);
		assertEquals("添加订阅成功", toast());
		// The new subscription counts as one unread.
		assertEquals(1, MyApplication.getInstance().getUnreadNum());
		// Passes the naming screen's result back, which makes the framing screen finish; its
		// result then goes to the main screen.
		shadowOf(sub).receiveResult(toName, shadowOf(name).getResultCode(), null);
		assertTrue(sub.isFinishing());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(sub).getResultCode(), null);
		click(main, R.id.ll_tab_discovery);
		waitFor("the new subscription in the feed", () -> shown(main, NAME) != null);
	}

	@Test
	public void subscribeRefusedOverTheLimitAndCancelled() {
		// Saves under four names. Afterwards the latest toast is the limit refusal and the backend
		// holds exactly five subscriptions. The refusal code then comes back through the framing
		// screen's result.
		SubcribeActivity sub = framing();
		login();
		click(sub, R.id.tv_subscribe);
		Intent toName = shadowOf(sub).peekNextStartedActivity();
		SubcribeNameActivity name = null;
		// name keeps the last naming screen, whose result code is passed back.
		for (int i = 0; i < 4; i++) name = save(toName, "区域" + i);
		assertEquals("用户可订阅上限为5条，请删除部分订阅后再操作", toast());
		assertEquals(5, backend.subscriptions(Backend.PHONE).size());
		shadowOf(sub).receiveResult(toName, shadowOf(name).getResultCode(), null);
		assertTrue(sub.isFinishing());
		assertEquals(SubcribeNameActivity.RESULT_OVER_NUM, shadowOf(sub).getResultCode());

		sub = framing();
		// Cancel finishes the framing screen with RESULT_CANCELED.
		click(sub, R.id.tv_cancel);
		assertTrue(sub.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sub).getResultCode());
	}

	@Test
	public void detailListsUpdatesMarksReadOpensImageryAndDeletes() throws Exception {
		login();
		SubcribeActivity sub = framing();
		click(sub, R.id.tv_subscribe);
		save(shadowOf(sub).getNextStartedActivity(), NAME);
		// Integer division floors the current time to a whole day in milliseconds; subtracting one
		// day makes newest the start of the day before.
		long day = 86400000L, newest = System.currentTimeMillis() / day * day - day;
		// Two updates five days apart, so the detail list must show two rows with newest first.
		backend.addUpdate(Backend.PHONE, NAME, newest - 5 * day);
		backend.addUpdate(Backend.PHONE, NAME, newest);

		ActivityController<NewMainActivity> mc = Robolectric.buildActivity(NewMainActivity.class).setup();
		NewMainActivity main = mc.get();
		click(main, R.id.ll_tab_discovery);
		waitFor("feed", () -> shown(main, NAME) != null);
		View row = shown(main, NAME);
		while (!(row.getTag() instanceof Integer)) row = (View) row.getParent();
		row.performClick();
		Intent toDetail = shadowOf(main).peekNextStartedActivity();
		ActivityController<SubscribeDetailActivity> dc = TestSupport.next(main, SubscribeDetailActivity.class);
		SubscribeDetailActivity detail = dc.get();
		ListView list = detail.findViewById(R.id.lv_subscription_list);
		waitFor("updates", () -> list.getAdapter().getCount() == 2);
		assertEquals("2", text(detail, R.id.tv_unread_num));
		// The first row shows the slashed date, the source, a separator and the 4m resolution.
		assertEquals(DateUtil.toSlashedString(newest) + "\nPlanet Labs\n|\n4m\n", TestSupport.shownText(list.getAdapter().getView(0, null, list)));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent see = shadowOf(detail).getNextStartedActivity();
		assertEquals(NAME + "  " + DateUtil.toSlashedString(newest) + "  4m", see.getStringExtra("title"));
		// Opening an update lowers the unread count by one.
		waitFor("counted down", () -> "1".equals(text(detail, R.id.tv_unread_num)));
		// A new detail screen built from the same intent loads the list again, so a read first
		// item proves the read state reached the backend.
		ListView list2 = Robolectric.buildActivity(SubscribeDetailActivity.class, toDetail).setup().get().findViewById(R.id.lv_subscription_list);
		waitFor("read on the server", () -> list2.getAdapter().getCount() == 2 && ((SubscribeUpdate) list2.getAdapter().getItem(0)).hasRead);

		// the update in the viewer: a rectangle, 4 m imagery of its time at levels 13-14
		SeeMapActivity viewer = Robolectric.buildActivity(SeeMapActivity.class, see).setup().get();
		MapView map = map(viewer);
		// A single-update viewer opens at level 13 with a maximum of 14, shows no date picker,
		// draws a four-point outline and uses the 4 m layer.
		assertEquals(13 + "-" + 14, map.getZoomLevel() + "-" + map.getMaxZoomLevel());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.ll_select_date).getVisibility());
		assertEquals(4, outline(map).length);
		SphericalMercatorLayer fourM = layer(viewer, "realtimeChina_mercator4m");
		assertTrue(map.contains(fourM));
		assertTrue(fourM.getTimeString().startsWith("&RES=400&etime="));

		click(detail, R.id.see_sub);
		Intent whole = shadowOf(detail).getNextStartedActivity();
		// replaceAll is greedy, so only the URL from its last '&' is kept; for the whole area that
		// part is etime=0.
		assertEquals(NAME + " &etime=0", whole.getStringExtra("title") + " " + whole.getStringExtra("url").replaceAll(".*&", "&"));

		click(detail, R.id.cancel_subscription);
		// Deleting needs the confirm button in the dialog; the screen finishes once the backend
		// answers.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_cancle).performClick();
		waitFor("deleted", detail::isFinishing);
		assertEquals("删除成功", toast());
		assertFalse(backend.subscriptions(Backend.PHONE).contains(NAME));
		// Pausing the detail and pausing and resuming the main screen reloads the feed, which must
		// no longer show the area.
		dc.pause();
		mc.pause().resume();
		assertEquals(null, shown(main, NAME));
	}

	/** The points of the outline drawn over the map. */
	static GeoPoint[] outline(MapView map) throws Exception {
		// Reads the map's overlay list, then the first overlay's items, then the first item's
		// points; the outline must be that first item of the first overlay.
		List<?> overlays = MapTest.field(map, "overlays"), items = MapTest.field(overlays.get(0), "items");
		return MapTest.field(items.get(0), "points");
	}

	static SphericalMercatorLayer layer(Activity activity, String name) throws Exception {
		return MapTest.field(activity.getFragmentManager().findFragmentById(R.id.map_fragment), name);
	}

	@Test
	public void viewerStepsThroughSeveralTimesAndRecentres() throws Exception {
		// t1, t2 and t3 are seven days apart in milliseconds; the etime list gives them as t2, t1,
		// t3.
		long t1 = 1796000000000L, t2 = t1 + 86400000L * 7, t3 = t2 + 86400000L * 7;
		Intent intent = new Intent().putExtra("title", "多期影像").putExtra("url", "http://www.mapsite.example/gomap?x=116.39&y=39.99&z=12"
				+ "&mark=3&res=200&coorString=116.37,40.01,116.41,40.01,116.39,39.97&etime=" + t2 + "," + t1 + "," + t3);
		SeeMapActivity viewer = Robolectric.buildActivity(SeeMapActivity.class, intent).setup().get();
		MapView map = map(viewer);
		assertEquals("多期影像", text(viewer, R.id.login_title));
		// The viewer opens at level 13, which is also its minimum, although the URL asks for 12.
		assertEquals(13 + "-" + 13, map.getMinZoomLevel() + "-" + map.getZoomLevel());
		// The coordinate string holds three pairs, so the outline has three points.
		assertEquals(3, outline(map).length);
		SphericalMercatorLayer layer = layer(viewer, "realtimeChina_mercator");
		assertTrue(map.contains(layer));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_select_date).getVisibility());
		// The first listed date, t2, is selected first; the time string adds stime, the next
		// earlier date, which is t1.
		assertEquals(DateUtil.toSlashedString(t2) + "&res=200&etime=" + t2 + "&stime=" + t1, text(viewer, R.id.tv_select_date) + layer.getTimeString());
		// The first click moves back to t1; the second leaves it there, and with no earlier date
		// the time string has no stime.
		for (int id : new int[] {R.id.iv_pre, R.id.iv_pre}) click(viewer, id);
		assertEquals(DateUtil.toSlashedString(t1) + "&res=200&etime=" + t1, text(viewer, R.id.tv_select_date) + layer.getTimeString());
		// Three clicks go t1 to t2 to t3 and then stay at t3, with t2 as its stime.
		for (int id : new int[] {R.id.iv_next, R.id.iv_next, R.id.iv_next}) click(viewer, id);
		assertEquals(DateUtil.toSlashedString(t3) + "&res=200&etime=" + t3 + "&stime=" + t2, text(viewer, R.id.tv_select_date) + layer.getTimeString());

		map.setMapCenter(new GeoPoint(100, 30));
		// The location button goes back to the URL's x and y.
		click(viewer, R.id.main_location);
		assertEquals(new GeoPoint(116.39, 39.99), map.getMapCenter());
		click(viewer, R.id.login_back_btn);
		assertTrue(viewer.isFinishing());
	}
}
