/*
 * Returns a new, unshown Dialog with the MyDialogStyle style and the message set in tips_text.
 */
package com.alrelia.todaychina.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alrelia.todaychina.R;

/**
 * 确认对话框：一行提示，确定(tips_confirm)和取消(tips_cancle)两个按钮，按钮的点击由调用者设置。
 */
public class TipsDialog {

	public static Dialog createTipsDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tips_dialog_lay, null);
		TextView tips_text = (TextView) view.findViewById(R.id.tips_text);
		tips_text.setText(msg);

		Dialog tipsDialog = new Dialog(context, R.style.MyDialogStyle);
		// Both the back key and a touch outside cancel this dialog, unlike the loading dialog,
		// which ignores outside touches.
		tipsDialog.setCancelable(true);
		tipsDialog.setCanceledOnTouchOutside(true);
		tipsDialog.setContentView(view);
		return tipsDialog;
	}
}
