/*
 * A single run that starts from the splash screen, opens the map, air and feed tabs of the main
 * screen in turn, prints each screen's visible text and writes a 720x1280 PNG of each under
 * target/screens, with native graphics so that real pixels are drawn.
 */
package com.alrelia.todaychina;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrelia.todaychina.activity.WelcomeActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the splash, then each tab of the main screen, against the backend stand-in;
 * prints what each shows and writes a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.backend();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		show("welcome", welcome);
		// Idles the main looper a little past the splash delay, which StartTest shows to be 2000
		// ms, so the main screen has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		NewMainActivity main = TestSupport.next(welcome, NewMainActivity.class).get();
		int[] tabs = {R.id.ll_tab_maps, R.id.ll_tab_monitor, R.id.ll_tab_discovery};
		String[] names = {"map", "air", "feed"};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// Gives each tab three seconds of looper time to load.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// The condition is already true, so this only idles the main looper once more before
			// the screenshot.
			TestSupport.waitFor("answers", () -> true);
			show(names[i], main);
		}
	}

	private static void show(String name, android.app.Activity activity) throws Exception {
		// The name selects the PNG file; the printout names the activity class and the file.
		File file = new File("target/screens/" + name + ".png");
		TestSupport.screenshot(activity, file);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ", " + file + ")");
		System.out.println(TestSupport.shownText(activity.getWindow().getDecorView()));
	}
}
