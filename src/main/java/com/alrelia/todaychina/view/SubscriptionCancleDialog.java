/*
 * Content and both buttons are set up in the constructor, so setOnOKClickListener can be called
 * straight after creation. Touching outside the dialog also dismisses it.
 */
package com.alrelia.todaychina.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alrelia.todaychina.R;

/**
 * 取消订阅的确认对话框：confirm_cancle 执行 setOnOKClickListener 给出的操作，no_cancle 关闭对话框。
 */
public class SubscriptionCancleDialog extends Dialog {

	private TextView confirm_cancle;
	private TextView no_cancle;

	public SubscriptionCancleDialog(Context context) {
		super(context, R.style.SubscriptionCancle_dialog);
		setContentView(R.layout.dialog_cancle_subscription);
		setCanceledOnTouchOutside(true);
		confirm_cancle = (TextView) findViewById(R.id.confirm_cancle);
		no_cancle = (TextView) findViewById(R.id.no_cancle);
		no_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * The listener is attached unwrapped, so the dialog stays open after confirming unless the
	 * listener dismisses it.
	 */
	public void setOnOKClickListener(View.OnClickListener listener) {
		confirm_cancle.setOnClickListener(listener);
	}
}
