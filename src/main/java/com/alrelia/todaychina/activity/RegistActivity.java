/*
 * Lets a new user register with a phone number or an email address and a password. onClick sends
 * each of the three buttons to its action, and isShowPwd remembers the password-visibility state
 * between taps. doRegist checks the input, picks which body parameter carries the account, shows a
 * loading dialog and passes the request to AccountCallback together with mHandler. RegistHandler
 * then dismisses the dialog, toasts the server's message and returns to LoginActivity when the
 * code is 1.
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
import android.text.Selection;
import android.text.Spannable;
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
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册界面：手机号或邮箱加密码，注册成功后回到登录界面
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.regist_back_btn)
	ImageView back_btn;
	@ViewInject(R.id.regist_username_et)
	EditText userName_et;
	@ViewInject(R.id.regist_password_et)
	EditText passWord_et;
	@ViewInject(R.id.regist_password_show)
	TextView password_show;
	@ViewInject(R.id.regist_wrong_username_tips)
	TextView wrong_username_tips;
	@ViewInject(R.id.btn_submit_regist)
	Button submit_regist;
	private Context mContext;
	private Intent intent;
	private RegistHandler mHandler;
	private Dialog progressDialog;
	private String userName, pwd;
	/**
	 * True while the password is shown as plain text; it starts false and each tap on
	 * password_show flips it.
	 */
	private boolean isShowPwd;
	/**
	 * Both eye icons are loaded once in onCreate, so each toggle only swaps the drawable on the
	 * right of password_show.
	 */
	private Drawable pressed, normal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		isShowPwd = false;
		pressed = this.getResources().getDrawable(R.drawable.password_pressed);
		normal = this.getResources().getDrawable(R.drawable.password_normal);
		// Created on the UI thread with the default looper, so result messages are handled where
		// the views and the dialog may be touched.
		mHandler = new RegistHandler();
		setClickListener();
	}

	private void setClickListener() {
		back_btn.setOnClickListener(this);
		password_show.setOnClickListener(this);
		submit_regist.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回登录
		case R.id.regist_back_btn:
			toLogin();
			break;
		// 点击可见样式
		case R.id.regist_password_show:
			if (!isShowPwd) {
				isShowPwd = true;
				passWord_et
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				// Puts the cursor back at the end of the text after the transformation changes,
				// e.g. at position 6 for "abc123".
				Spannable spanText = passWord_et.getText();
				Selection.setSelection(spanText, spanText.length());
				password_show.setCompoundDrawablesWithIntrinsicBounds(null,
						null, pressed, null);
			} else {
				isShowPwd = false;
				passWord_et
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				Spannable spanText = passWord_et.getText();
				Selection.setSelection(spanText, spanText.length());
				password_show.setCompoundDrawablesWithIntrinsicBounds(null,
						null, normal, null);
			}
			break;
		case R.id.btn_submit_regist:
			doRegist();
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_regist;
	}

	/**
	 * Used both by the back button and after a successful registration; finishing this activity
	 * keeps the back key from returning to the filled-in form.
	 */
	private void toLogin() {
		intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void doRegist() {
		userName = userName_et.getText().toString();
		pwd = passWord_et.getText().toString();
		// The tip is hidden before each attempt, so it only reflects the current input.
		wrong_username_tips.setVisibility(View.GONE);
		// Checks run in order: empty fields first, then a password length of 6 to 18 inclusive (5
		// or 19 characters are rejected), then the account format.
		if (userName.equals("") || pwd.equals("")) {
			toast("帐号或密码不能为空");
		} else if (pwd.length() < 6 || pwd.length() > 18) {
			toast("请输入6-18位密码");
		} else {
			RequestParams params = new RequestParams();
			// A phone number is tried before an email address. Input that is neither shows the tip
			// and returns before any dialog or request is made.
			if (isMobileNO(userName)) {
				params.addBodyParameter("userphone", userName);
			} else if (isEmail(userName)) {
				params.addBodyParameter("useremail", userName);
			} else {
				wrong_username_tips.setVisibility(View.VISIBLE);
				return;
			}

			// The dialog is created only once the input has passed every check; RegistHandler
			// dismisses it when the result arrives.
			progressDialog = PublishProgressDialog.createLoadingDialog(
					mContext, "正在注册");
			progressDialog.show();
			params.addBodyParameter("password", pwd);
			// The body carries the password and exactly one of userphone or useremail.
			new AccountCallback(mContext).regist(params, mHandler);
		}
	}

	// 验证手机号是否正确的方法
	private static boolean isMobileNO(String mobiles) {
		// True exactly when the text has 11 characters and begins with "1". For example,
		// "13812345678" passes, while "2381234567" fails on both counts.
		return mobiles.length() == 11 && mobiles.startsWith("1");
	}

	// 验证邮箱是否正确的方法
	private static boolean isEmail(String strEmail) {
		String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	@SuppressLint("HandlerLeak")
	class RegistHandler extends Handler {
		public RegistHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, whatever its what. The null check covers a handler call
			// before any dialog was created.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.handleMessage(msg);
			Bundle b = msg.getData();
			switch (msg.what) {
			// 注册结果
			case AccountCallback.WHAT_REGIST:
				toast(b.getString("message"));
				// Only code 1 leaves the screen; any other code keeps the form open for another
				// try.
				if (b.getInt("code") == 1) {
					toLogin();
				}
				break;
			default:
				break;
			}
		}
	}

}
