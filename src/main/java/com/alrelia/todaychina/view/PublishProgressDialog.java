/*
 * Builds a new, unshown Dialog from public_progress_dialog_lay. The loading animation is started
 * on its icon and the message is set on the text below it. The caller shows and dismisses the
 * returned dialog.
 */
package com.alrelia.todaychina.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.R;

/**
 * 加载中对话框：转动的图标和一行提示文字。
 */
public class PublishProgressDialog {

	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.public_progress_dialog_lay, null);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.loading_animation);
		img.startAnimation(animation);
		tipTextView.setText(msg);
		// 没有提示文字时只显示图标
		tipTextView.setVisibility(msg == null || msg.equals("") ? View.GONE
				: View.VISIBLE);

		// Each call inflates a fresh view and creates a new Dialog with the loading_dialog style,
		// so repeated calls give separate dialogs that must each be dismissed.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// 返回键可以关闭，点击外部不关闭
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(view);
		return loadingDialog;
	}
}
