/*
 * Lets the user send free-text feedback through AccountCallback, with a loading dialog shown until
 * the reply arrives. A text watcher keeps the submit control enabled only while the field holds
 * text, and it caches that text in content, which doFeedback sends as the body parameter
 * "content". The reply comes back as a Message to FeedbackHandler, which dismisses the dialog; on
 * code 1 it clears the field and thanks the user, and otherwise it shows the server's message.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.AccountCallback;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext ;

	@ViewInject(R.id.feedback_back_btn)
	ImageView back_btn;

	@ViewInject(R.id.feedback_submit_suggest)
	TextView submit_suggest;

	@ViewInject(R.id.feedback_text_et)
	EditText text_et;

	/**
	 * Holds the field's latest text, refreshed by the watcher on each edit; doFeedback sends this
	 * cached value rather than reading the field again.
	 */
	private String content;

	/**
	 * A new dialog is created on every submit, and the handler dismisses whichever one was shown
	 * last.
	 */
	private Dialog progressDialog;

	private FeedbackHandler mHandler;

	private UserSharedPrefs userSP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		userSP = new UserSharedPrefs(mContext);
		mHandler = new FeedbackHandler();

		setClickListener();
		setEditTextListener();
	}

	private void setClickListener() {
		back_btn.setOnClickListener(this);
		submit_suggest.setOnClickListener(this);
	}

	private void setEditTextListener(){
		text_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// onTextChanged and afterTextChanged run the same check, so the enabled state
				// follows the text after each edit; for example, deleting the last character
				// leaves "" and disables submit.
				content = text_et.getText().toString();
				if (content.equals("")) {
					submit_suggest.setEnabled(false);
				} else {
					submit_suggest.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				content = text_et.getText().toString();
				if (content.equals("")) {
					submit_suggest.setEnabled(false);
				} else {
					submit_suggest.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_back_btn:
			finish();
			break;
		case R.id.feedback_submit_suggest:
			doFeedback();
			break;

		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return  R.layout.activity_feedback_new;
	}

	private void doFeedback() {
		progressDialog = PublishProgressDialog.createLoadingDialog(mContext,
				"正在发送反馈意见");
		progressDialog.show();

		RequestParams params = new RequestParams();
		params.addBodyParameter("content", content);
		// The outcome returns to mHandler with what set to AccountCallback.WHAT_FEEDBACK and a
		// Bundle holding an int "code" and a String "message".
		new AccountCallback(mContext).doFeedback(params, mHandler);
	}

	@SuppressLint("HandlerLeak")
	class FeedbackHandler extends Handler{
		public FeedbackHandler(){
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			// The dialog is dismissed before the what value is inspected, so it closes for every
			// message, including ones the switch ignores.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch (msg.what) {

			// result of the feedback request
			case AccountCallback.WHAT_FEEDBACK:
				if (data.getInt("code") == 1) {
					text_et.setText("");
					toast("意见已经反馈成功,非常感谢您宝贵的意见");
				} else if(data.getInt("code") == 2) {
					toast(data.getString("message"));
				} else {
					toast(data.getString("message"));
				}
				break;

			default:
				break;
			}
		}
	}
}
