/*
 * Drives CollectAction's favourites list and delete against the test Backend after logging in
 * through AccountCallback, and reads the Bundle that each call posts to a main-looper Handler. A
 * list comes back as code 1, an empty list as code 0, and a failure as code 2 with its message.
 * ask and login both clear the shared answers list before waiting, so a stale or login message is
 * never taken as the reply. tearDown undoes the Backend switches and logs out, so each test starts
 * logged out against a reachable backend.
 */
package com.alrelia.todaychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alrelia.todaychina.action.CollectAction;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.model.CollectionArea;
import com.alrelia.mapapi.GeoPoint;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

/** The favourites of the logged-in user: CollectAction's list and delete. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
	private Backend backend;
	private Context context;
	/**
	 * Filled by the handler on the main looper and read by ask, which takes only the first entry.
	 */
	private final List<Message> answers = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles msg once handleMessage returns, so a copy keeps what and the
			// data Bundle readable after the wait.
			Message copy = new Message();
			copy.copyFrom(msg);
			answers.add(copy);
		}
	};

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		backend.offline = false;
		backend.pageFor = null;
		// Waits until UserSharedPrefs reports no login, so the next test's login is not mistaken
		// for this one's.
		new AccountCallback(context).logout(handler);
		TestSupport.waitFor("logout", () -> !new UserSharedPrefs(context).getHasLogin());
	}

	@Test
	public void listsTheUsersFavouritesWithTheirDates() {
		login(Backend.PHONE, Backend.PASSWORD);
		Bundle answer = ask(1996619795, () -> new CollectAction(context).getCollectionAreas(handler));
		assertEquals(1, answer.getInt("code"));
		List<?> areas = (List<?>) answer.getSerializable("collectionAreas");
		assertEquals(2, areas.size());
		CollectionArea first = (CollectionArea) areas.get(0);
		assertEquals("北京奥林匹克公园", first.getName());
		// Dates are zero-padded yyyy/MM/dd, so a plain string comparison orders them: 2020/01/05
		// sorts after 2019/12/31.
		assertTrue(first.getOldestDate(), first.getOldestDate().matches("\\d{4}/\\d{2}/\\d{2}"));
		assertTrue(first.getNewestDate().compareTo(first.getOldestDate()) > 0);
		// Any request that carries a ticket parameter must go over https.
		for (String url : backend.requests()) {
			assertTrue(url, !url.contains("ticket=") || url.startsWith("https://"));
		}

		// a page that is not JSON instead of the list
		backend.pageFor = "api.mapservice.example";
		// Same call and what code, but the broken page now gives code 2 with the communication
		// error message.
		answer = ask(1996619795, () -> new CollectAction(context).getCollectionAreas(handler));
		assertEquals(2, answer.getInt("code"));
		assertEquals("通讯错误,获取收藏列表失败", answer.getString("message"));
	}

	@Test
	public void emptyListThenAFavouriteWithoutImageryThenDeletedThenNoConnection() throws Exception {
		// A second seeded account that starts with no favourites, so the first list gives code 0.
		login("13900000000", "654321");
		Bundle answer = ask(1996619795, () -> new CollectAction(context).getCollectionAreas(handler));
		assertEquals(0, answer.getInt("code"));
		assertEquals("收藏列表为空", answer.getString("message"));

		final JSONObject[] saved = new JSONObject[1];
		DiscoveryServiceImpl.getInstance().addSubscription("测试区域", new GeoPoint(116.4, 39.9), 12, 0.04, 0.024, new CustomResponseListener() {
			@Override
			public void onResponse(JSONObject response) {
				saved[0] = response;
			}
		});
		// The subscription must be stored before the list is asked for, or the list could still be
		// empty.
		TestSupport.waitFor("saved", () -> saved[0] != null);
		answer = ask(1996619795, () -> new CollectAction(context).getCollectionAreas(handler));
		CollectionArea area = (CollectionArea) ((List<?>) answer.getSerializable("collectionAreas")).get(0);
		// An area with no imagery gets a year label as its oldest date and the fixed text 无 as its
		// newest.
		assertEquals("2013年", area.getOldestDate());
		assertEquals("无", area.getNewestDate());

		// The delete replies under its own what code, and listing again afterwards gives code 0,
		// the empty case.
		answer = ask(1996619796, () -> new CollectAction(context).delateCollection(area.getId(), handler));
		assertEquals(1, answer.getInt("code"));
		answer = ask(1996619795, () -> new CollectAction(context).getCollectionAreas(handler));
		assertEquals(0, answer.getInt("code"));

		// With no connection, code 2 carries the network error message instead of the
		// communication one.
		backend.offline = true;
		answer = ask(1996619795, () -> new CollectAction(context).getCollectionAreas(handler));
		assertEquals(2, answer.getInt("code"));
		assertEquals("网络错误,请检查您的网络连接", answer.getString("message"));
	}

	private void login(String name, String password) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userphone", name);
		params.addBodyParameter("password", password);
		new AccountCallback(context).doLogin(params, handler);
		// Login is done when UserSharedPrefs reports it, not when the handler is called.
		TestSupport.waitFor("login", () -> new UserSharedPrefs(context).getHasLogin());
		// Drops the messages that login posted to the shared handler.
		answers.clear();
	}

	private Bundle ask(int what, Runnable call) {
		answers.clear();
		call.run();
		// Waits for any message, then requires the first one to carry the expected what code.
		TestSupport.waitFor("answer " + what, () -> !answers.isEmpty());
		assertEquals(what, answers.get(0).what);
		return answers.get(0).getData();
	}
}
