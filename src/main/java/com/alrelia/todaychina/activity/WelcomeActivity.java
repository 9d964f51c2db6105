/*
 * Shows R.layout.welcome with the welcome drawable stretched to fill fullscreen_image. A Runnable
 * posted on a Handler then starts NewMainActivity and pops this activity from ActiivtyStack.
 * onStop and onRestart take that Runnable off the queue and put it back, so the main screen never
 * opens while the splash is hidden.
 */
package com.alrelia.todaychina.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.alrelia.todaychina.ActiivtyStack;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.NewMainActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.util.BitmapUtil;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Splash screen that shows a full-screen image, then opens NewMainActivity after
 * SPLASH_DISPLAY_LENGHT milliseconds (2000 = 2 s) of being shown: leaving it stops the wait, and
 * coming back starts it again.
 */
public class WelcomeActivity extends BaseActivity {
	@ViewInject(R.id.fullscreen_image)
	ImageView fullscreen_image;
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	/**
	 * The no-argument constructor binds to the looper of the thread that creates the activity, so
	 * toMain runs on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable toMain;
	
	@Override
	protected int getLayoutId() {
		return R.layout.welcome;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullscreen_image.setScaleType(ImageView.ScaleType.FIT_XY);
		fullscreen_image.setImageDrawable(new BitmapDrawable(getResources(),BitmapUtil.getBitmap(WelcomeActivity.this,R.drawable.welcome)));
		toMain = new Runnable() {
			@Override
			public void run() {
				Intent intent =
								new Intent(WelcomeActivity.this, NewMainActivity.class);
				startActivity(intent);
				ActiivtyStack.getAcitvityManager().popActivity(WelcomeActivity.this);
			}
		};
		handler.postDelayed(toMain, SPLASH_DISPLAY_LENGHT);
	}

	@Override
	protected void onStop() {
		// Without this, the pending Runnable would still start NewMainActivity while the user is
		// away.
		handler.removeCallbacks(toMain);
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The full 2000 ms is posted again, not the time that was left when the activity stopped.
		handler.postDelayed(toMain, SPLASH_DISPLAY_LENGHT);
	}
}
