/*
 * Shows a web page inside the app. The address comes from the "url" extra unless a "topic"
 * Parcelable is passed, whose linkUrl and linkTitle then take its place. The title bar follows the
 * page's own title, the back key steps through the page history first, and the WebView is
 * destroyed with the activity.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.model.Topic;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 网页界面：打开 "url" 给出的地址，或 "topic" 文章的链接。
 */
public class WebviewActivity extends BaseActivity {

	@ViewInject(R.id.back_btn)
	ImageView back_btn;
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.webview)
	WebView webview;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		Topic topic = intent.getParcelableExtra("topic");
		// When both extras are present, the topic wins over url.
		if (topic != null) {
			url = topic.linkUrl;
			title.setText(topic.linkTitle);
		}

		webview.getSettings().setJavaScriptEnabled(true);
		// 页面中的链接在本界面中打开
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// Null or empty page titles are ignored, so the topic title or the last shown
				// title stays.
				if (pageTitle != null && !pageTitle.equals("")) {
					title.setText(pageTitle);
				}
			}
		});
		// With neither extra, nothing is loaded and the view stays blank.
		if (url != null) {
			webview.loadUrl(url);
		}

		// Unlike the back key, this button closes the screen at once, without stepping back
		// through the pages.
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 返回键先在网页中后退
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Destroyed before super.onDestroy so the WebView is released as the screen closes.
		webview.destroy();
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_webview;
	}
}
