/*
 * Builds one text from a Share's title, content and link and hands it to another app. send targets
 * one app's package with ACTION_SEND, while shareToEmail lets a mail app take a mailto
 * ACTION_SENDTO; both go through start, which turns a missing app into a toast naming it.
 */
package com.alrelia.todaychina.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.alrelia.todaychina.model.Share;

/**
 * Hands a share (title, text and link) to another app's share screen.
 */
public class ShareAction {
	private static final String PACKAGE_WX = "com.tencent.mm";
	private static final String PACKAGE_QQ = "com.tencent.mobileqq";
	private static final String PACKAGE_QZONE = "com.qzone";
	private static final String PACKAGE_WEIBO = "com.sina.weibo";

	private Context mContext;
	private Share share;
	private Bundle savedInstanceState;

	public ShareAction(Context context, Share share, Bundle savedInstanceState) {
		this.mContext = context;
		this.share = share;
		this.savedInstanceState = savedInstanceState;
	}

	// 微信朋友圈
	public void shareToXwAll() {
		send(PACKAGE_WX, "微信");
	}

	// 微信好友
	public void shareToWxFriend() {
		send(PACKAGE_WX, "微信");
	}

	// QQ空间
	public void shareToQqAll() {
		send(PACKAGE_QZONE, "QQ空间");
	}

	// QQ好友
	public void shareToQqFriend() {
		send(PACKAGE_QQ, "QQ");
	}

	// 新浪微博
	public void shareToSinaWb() {
		send(PACKAGE_WEIBO, "新浪微博");
	}

	// 邮件
	public void shareToEmail() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, share.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, getText());
		start(intent, "邮件");
	}

	private void send(String packageName, String appName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, share.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, getText());
		// With the package fixed no chooser appears, and if that app is not installed
		// startActivity throws ActivityNotFoundException, which start catches.
		intent.setPackage(packageName);
		start(intent, appName);
	}

	/**
	 * Null parts are skipped: title "A", no content and link "u" give "A\nu"; with everything null
	 * the text is empty.
	 */
	private String getText() {
		StringBuilder builder = new StringBuilder();
		if (share.getTitle() != null) {
			builder.append(share.getTitle()).append('\n');
		}
		if (share.getContent() != null) {
			builder.append(share.getContent()).append('\n');
		}
		if (share.getUrl() != null) {
			builder.append(share.getUrl());
		}
		return builder.toString();
	}

	private void start(Intent intent, String appName) {
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, "未安装" + appName + "，无法分享", Toast.LENGTH_SHORT).show();
		}
	}
}
