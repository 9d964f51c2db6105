/*
 * Second step of a password reset: the user types a new password twice, and the screen posts it to
 * a reset endpoint, then closes on success. Two text watchers track whether each field holds text,
 * and they enable the finish button only when both do. A click on finish compares the two entries
 * and checks the 6-18 length rule before sendNewPwd builds the request, with the stored session id
 * sent as a cookie. AccountCallback answers through newPwdHandler, which dismisses the loading
 * dialog that sendNewPwd showed and toasts the server message. The isPhone intent extra picks
 * between the phone and the e-mail reset endpoint.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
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

/**
 * 忘记密码界面
 */
public class ForgetPwdSecondActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.forget_second_back_btn)
	ImageView back_btn;
	@ViewInject(R.id.forget_second_password_et_frist)
	EditText password_et_frist;
	@ViewInject(R.id.forget_second_password_et_second)
	EditText password_et_second;
	@ViewInject(R.id.forget_second_see_pw_frist)
	TextView see_pw_frist;
	@ViewInject(R.id.forget_second_see_pw_second)
	TextView see_pw_second;
	@ViewInject(R.id.forget_second_wrong_password_tips)
	TextView wrong_password_tips;
	@ViewInject(R.id.forget_second_finish_btn)
	Button finish_btn;

	private Context mContext;
	private Drawable pressed, normal;
	/**
	 * isPwd and isPwdRe record whether the first and second field currently hold any text, and
	 * they drive the finish button through isFinishEnable.
	 */
	private boolean isPwd, isPwdRe, isSamePwd;
	/**
	 * Visibility state of each password field, where false means masked. Each see button flips
	 * only its own flag.
	 */
	private boolean isPwdSeeFri, isPwdSeeSec;
	private String pwd, pwd_repeat;
	private String sessionid;
	private Intent intent;
	private UserSharedPrefs userSP;
	private newPwdHandler mHandler;
	private Dialog progressDialog;
	/**
	 * Read from the launching intent's isPhone extra, defaulting to false when absent, and used
	 * only to choose the endpoint in sendNewPwd.
	 */
	private boolean isPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		userSP = new UserSharedPrefs(mContext);
		pressed = this.getResources().getDrawable(R.drawable.password_pressed);
		normal = this.getResources().getDrawable(R.drawable.password_normal);
		isPwd = false;
		isPwdRe = false;
		isSamePwd = false;
		isPwdSeeFri = false;
		isPwdSeeSec = false;
		isPhone = getIntent().getBooleanExtra("isPhone", false);

		mHandler = new newPwdHandler();
		setEditTextListener();
		setClickListener();
		// Called once at startup so the finish button begins disabled, because both fields are
		// empty until the watchers fire.
		isFinishEnable(isPwd, isPwdRe);
	}

	private void setClickListener() {
		back_btn.setOnClickListener(this);
		finish_btn.setOnClickListener(this);
		see_pw_frist.setOnClickListener(this);
		see_pw_second.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_second_back_btn:
			finish();
			break;
		// 点击可见样式
		case R.id.forget_second_see_pw_frist:
			if (!isPwdSeeFri) {
				isPwdSeeFri = true;
				password_et_frist.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				// Swapping the transformation method moves the cursor, so it is put back at the
				// end of the text.
				Spannable spanText = password_et_frist.getText();
				Selection.setSelection(spanText, spanText.length());
				see_pw_frist.setCompoundDrawablesWithIntrinsicBounds(null,
						null, pressed, null);
			} else {
				isPwdSeeFri = false;
				password_et_frist.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				Spannable spanText = password_et_frist.getText();
				Selection.setSelection(spanText, spanText.length());
				see_pw_frist.setCompoundDrawablesWithIntrinsicBounds(null,
						null, normal, null);
			}

			break;
		// 点击可见样式
		case R.id.forget_second_see_pw_second:
			if (!isPwdSeeSec) {
				isPwdSeeSec = true;
				password_et_second
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				Spannable spanText = password_et_second.getText();
				Selection.setSelection(spanText, spanText.length());
				see_pw_second.setCompoundDrawablesWithIntrinsicBounds(null,
						null, pressed, null);
			} else {
				isPwdSeeSec = false;
				password_et_second
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				Spannable spanText = password_et_second.getText();
				Selection.setSelection(spanText, spanText.length());
				see_pw_second.setCompoundDrawablesWithIntrinsicBounds(null,
						null, normal, null);
			}

			break;
		// 完成
		case R.id.forget_second_finish_btn:
			pwd = password_et_frist.getText().toString();
			pwd_repeat = password_et_second.getText().toString();
			// A mismatch and a bad length share the same tip view, which this screen only ever
			// makes visible.
			if (!pwd.equals(pwd_repeat)) {
				wrong_password_tips.setVisibility(View.VISIBLE);
			} else {
				// Accepts 6 to 18 characters inclusive. A 5- or 19-character password shows the
				// tip, while 6 or 18 characters go on to sendNewPwd.
				if (pwd.equals("") || pwd.length() < 6 || pwd.length() > 18) {
					wrong_password_tips.setVisibility(View.VISIBLE);
				} else {
					sendNewPwd();
				}
			}
			break;
		}
	}

	private void setEditTextListener() {
		password_et_frist.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Reads the view rather than arg0, so pwd always matches the field.
				// afterTextChanged repeats the same work, so each edit sets the flags twice with
				// the same result.
				pwd = password_et_frist.getText().toString();
				if (pwd.equals("")) {
					isPwd = false;
				} else {
					isPwd = true;
				}

				isFinishEnable(isPwd, isPwdRe);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				pwd = password_et_frist.getText().toString();
				if (pwd.equals("")) {
					isPwd = false;
				} else {
					isPwd = true;
				}

				isFinishEnable(isPwd, isPwdRe);
			}
		});
		password_et_second.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				pwd_repeat = password_et_second.getText().toString();

				if (pwd_repeat.equals("")) {
					isPwdRe = false;
				} else {
					isPwdRe = true;
				}
				isFinishEnable(isPwd, isPwdRe);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				pwd_repeat = password_et_second.getText().toString();

				if (pwd_repeat.equals("")) {
					isPwdRe = false;
				} else {
					isPwdRe = true;
				}
				isFinishEnable(isPwd, isPwdRe);
			}
		});
	}

	/**
	 * Enables finish only when both arguments are true. Callers pass isPwd and isPwdRe.
	 */
	private void isFinishEnable(boolean isPhone, boolean isPin) {
		if (isPhone && isPin) {
			finish_btn.setEnabled(true);
		} else {
			finish_btn.setEnabled(false);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_forget_password_second;
	}

	private void sendNewPwd() {
		String url = null;
		// The phone endpoint is used when isPhone is true, and the e-mail endpoint otherwise. Both
		// URLs end in '?', and the password goes in the body, not the query.
		if (isPhone) {
			url = "https://www.portal.example/usercenter/forgetLoginPassword_resetPassword?";
		} else {
			url = "https://www.portal.example/usercenter/forgetLoginPassword_resetPassword_email.htm?";
		}
		// The dialog is kept in a field so newPwdHandler can dismiss it when the reply arrives.
		progressDialog = PublishProgressDialog.createLoadingDialog(mContext,
				"正在检验验证码");
		progressDialog.show();
		RequestParams params = new RequestParams();
		// The session id is read between openEditor and closeEditor, the same bracketing this code
		// uses around writes.
		userSP.openEditor();
		sessionid = userSP.getSessionId();
		userSP.closeEditor();
		params.addBodyParameter("newPassword", pwd);
		// The new password goes as a body parameter and the stored session id as a JSESSIONID
		// cookie header.
		params.addHeader("Cookie", "JSESSIONID=" + sessionid);

		// The result is expected on mHandler as a WHAT_NEW_PWD message.
		new AccountCallback(mContext).setNewPwd(params, url, mHandler);
	}

	@SuppressLint("HandlerLeak")
	class newPwdHandler extends Handler {
		public newPwdHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			// Dismissed before the switch, so the dialog closes for every message, including
			// unknown what values.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case AccountCallback.WHAT_NEW_PWD:
				// Code 1 means success, so it toasts and closes the screen. Codes 0 and 2 only
				// toast the server message and keep the screen open. Any other code is ignored.
				if (b.getInt("code") == 1) {
					ForgetPwdSecondActivity.this.toast(b.getString("message"));
					finish();
				} else if (b.getInt("code") == 0) {
					ForgetPwdSecondActivity.this.toast(b.getString("message"));
				} else if (b.getInt("code") == 2) {
					ForgetPwdSecondActivity.this.toast(b.getString("message"));
				}
				break;

			default:
				break;
			}
		}
	}
}
