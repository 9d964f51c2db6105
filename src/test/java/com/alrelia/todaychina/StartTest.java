/*
 * Robolectric tests of the app's start. They check that the splash screen opens the main screen
 * only after its delay and only while it is in the foreground. They check that each tab shows just
 * its own fragment, and that the feed shows seeded topics when logged out and the user's
 * subscriptions after a login through LoginActivity. setUp resets the backend before each test.
 */
package com.alrelia.todaychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.alrelia.todaychina.activity.LoginActivity;
import com.alrelia.todaychina.activity.WelcomeActivity;
import com.alrelia.todaychina.db.UserSharedPrefs;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: splash, main screen, its tabs; the feed from the backend stand-in, logged out and in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
	}

	@Test
	public void splashOpensMainScreenWhoseTabsShowTheirFragments() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(((ImageView) welcome.findViewById(R.id.fullscreen_image)).getDrawable());
		// Nothing has started before the delay.
		assertEquals(null, shadowOf(welcome).peekNextStartedActivity());
		// After 2000 ms of looper time, the splash has finished and has started the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(welcome.isFinishing());
		NewMainActivity main = TestSupport.next(welcome, NewMainActivity.class).get();
		// The map fragment is the one shown first.
		assertShown(main, "map");
		main.findViewById(R.id.ll_tab_monitor).performClick();
		// Idles so that the tab's fragment transaction is committed before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(main, "monitor");
		main.findViewById(R.id.ll_tab_discovery).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertShown(main, "discover");
	}

	@Test
	public void splashLeftEarlyOpensTheMainScreenOnlyOnceBack() {
		ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		splash.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity());
		splash.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// next() fails if no main screen was started.
		TestSupport.next(splash.get(), NewMainActivity.class);
	}

	@Test
	public void feedListsSeededTopicsAndAfterLoginTheUsersSubscriptions() {
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		main.findViewById(R.id.ll_tab_discovery).performClick();
		TestSupport.waitFor("topics", () -> TestSupport.shownText(main.getWindow().getDecorView()).contains("三峡大坝的汛期"));
		assertTrue(!TestSupport.shownText(main.getWindow().getDecorView()).contains("北京奥林匹克公园"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username_et)).setText(standin.Backend.PHONE);
		((EditText) login.findViewById(R.id.login_password_et)).setText(standin.Backend.PASSWORD);
		login.findViewById(R.id.btn_submit_login).performClick();
		UserSharedPrefs prefs = new UserSharedPrefs(RuntimeEnvironment.getApplication());
		// The login request is asynchronous; the stored ticket stays empty until it succeeds.
		TestSupport.waitFor("login", () -> !"".equals(new UserSharedPrefs(login).getTGT()));
		// The stored ticket must begin with the backend's ticket location prefix.
		assertTrue(prefs.getTGT().startsWith("https://sso.casportal.example/cas/v1/tickets/"));

		// A new main screen is built, so its feed is loaded with the login in place.
		NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		again.findViewById(R.id.ll_tab_discovery).performClick();
		TestSupport.waitFor("subscriptions", () -> TestSupport.shownText(again.getWindow().getDecorView()).contains("北京奥林匹克公园"));
	}

	/**
	 * Checks all three tags, so the fragment of any other tab that is added and not hidden also
	 * fails the check.
	 */
	private static void assertShown(NewMainActivity main, String tag) {
		for (String each : new String[] {"map", "monitor", "discover"}) {
			Fragment fragment = main.getFragmentManager().findFragmentByTag(each);
			// A fragment that was never created or is hidden counts as not shown.
			boolean shown = fragment != null && fragment.isAdded() && !fragment.isHidden();
			assertEquals(each, each.equals(tag), shown);
		}
	}
}
