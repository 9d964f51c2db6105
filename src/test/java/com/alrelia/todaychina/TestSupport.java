package com.alrelia.todaychina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrelia.todaychina.action.CommonRequest;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.db.Cities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;

/** Shared by the tests and StartApp: the backend stand-in, fresh statics, waiting, reading the screen. */
public final class TestSupport {
	/**
	 * Static, so one backend serves every test in the same sandbox.
	 */
	private static Backend backend;

	private TestSupport() {
	}

	/** Starts the stand-in once (it sets the proxy and trust store properties) and resets the app's statics. */
	public static Backend backend() throws Exception {
		if (backend == null) {
			backend = Backend.start();
		}
		// each sandbox (another @Config, @GraphicsMode) has its own stand-in: point the proxy at this one
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		System.setProperty("https.proxyPort", String.valueOf(backend.port()));
		// Clears the offline flag and the app's singletons, so state from one test never reaches
		// the next.
		backend.offline = false;
		DiscoveryServiceImpl.instance = null;
		Cities.instance = null;
		CommonRequest.instance = null;
		return backend;
	}

	/** Idles the main looper until the condition holds; fails after 15 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time, because the answers come from real worker threads.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Runs whatever workers have posted to the main thread; the sleep gives those threads
			// time.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Also runs what was posted as the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity that the given one started last, as the system would. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Taking the intent removes it, so the next call sees the start after this one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Null when nothing was started.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The texts of the shown TextViews under a view, one a line. */
	public static String shownText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// INVISIBLE and GONE subtrees both count as not shown.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Lays the activity's window out at 720x1280 and writes what it draws as a PNG. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Exact specs force the full 720x1280 size whatever the layout asks for.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
