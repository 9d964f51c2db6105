/*
 * Login screen that checks an account name and password, sends them through AccountCallback, and
 * closes once the server reports success. Tapping either input swaps the logged-out section for
 * the logging-in header via checkLayout. doLogin checks for empty fields and the 6-18 password
 * length, then classes the name as a phone number or an e-mail address to pick the request
 * parameter. LoginHandler receives the reply and dismisses the loading dialog. On success it saves
 * the password, records the sign-in with analytics and calls DiscoveryServiceImpl's checkLogin
 * before closing.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelia.todaychina.AccountCallback;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.login_left_btn)
	ImageView left_btn;
	@ViewInject(R.id.login_back_btn)
	ImageView back_btn;
	@ViewInject(R.id.login_regist_enter)
	TextView regist_enter;
	@ViewInject(R.id.forget_password_enter)
	TextView forget_password_enter;
	@ViewInject(R.id.login_username_et)
	EditText userName_et;
	@ViewInject(R.id.login_password_et)
	EditText passWord_et;
	@ViewInject(R.id.login_password_show)
	TextView password_show;
	@ViewInject(R.id.btn_submit_login)
	Button submit_login;
	@ViewInject(R.id.login_wrong_username_tips)
	TextView wrong_username_tips;
	@ViewInject(R.id.top_logining)
	RelativeLayout top_logining;
	@ViewInject(R.id.login_has_logout)
	LinearLayout has_logout;
	/**
	 * Whether the user has started entering credentials. False shows has_logout, and true shows
	 * top_logining.
	 */
	private boolean isEnter;
	private Context mContext;
	private Intent intent;
	private LoginHandler mHandler;
	private Dialog progressDialog;
	private String userName, pwd;
	private UserSharedPrefs userSP;
	/**
	 * Password visibility toggle state, starting masked.
	 */
	private boolean isShowPwd;
	private Drawable pressed, normal;
	private DiscoveryServiceImpl discoveryService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		isEnter = false;
		isShowPwd = false;
		userSP = new UserSharedPrefs(mContext);
		pressed = this.getResources().getDrawable(R.drawable.password_pressed);
		normal = this.getResources().getDrawable(R.drawable.password_normal);

		discoveryService = DiscoveryServiceImpl.getInstance();
        mHandler = new LoginHandler();
		setClickListener();
		// isEnter starts false, so the logged-out section shows first.
		checkLayout(isEnter);
	}

	private void checkLayout(boolean isEnter) {
		if (!isEnter) {
			has_logout.setVisibility(View.VISIBLE);
			top_logining.setVisibility(View.GONE);
		} else {
			has_logout.setVisibility(View.GONE);
			top_logining.setVisibility(View.VISIBLE);
		}

	}

	private void setClickListener() {
		userName_et.setOnClickListener(this);
		passWord_et.setOnClickListener(this);
		regist_enter.setOnClickListener(this);
		submit_login.setOnClickListener(this);
		left_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		password_show.setOnClickListener(this);
		forget_password_enter.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_back_btn:
			finish();
			break;
		case R.id.login_left_btn:
			finish();
			break;
		// A tap on either field switches to the logging-in header, and nothing in this class
		// switches it back.
		case R.id.login_username_et:
			isEnter = true;
			checkLayout(isEnter);
			break;
		case R.id.login_password_et:
			isEnter = true;
			checkLayout(isEnter);
			break;
		// 点击可见样式
		case R.id.login_password_show:
			if (!isShowPwd) {
				isShowPwd = true;
				passWord_et
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				// Changing the transformation method moves the cursor, so it is put back at the
				// end of the text.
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
		case R.id.btn_submit_login:
			doLogin();
			break;
		// 忘记密码
		case R.id.forget_password_enter:
			intent = new Intent(this, ForgetPwdFristActivity.class);
			startActivity(intent);
			break;
		// 注册
		case R.id.login_regist_enter:
			intent = new Intent(this, RegistActivity.class);
			startActivity(intent);
			// Registration replaces this screen. Forgot-password is started on top and leaves
			// login in the back stack.
			finish();
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	private void doLogin() {
		userName = userName_et.getText().toString();
		pwd = passWord_et.getText().toString();
		// Checks run in order: first an empty name or password, then password length 6-18
		// inclusive. For example, a 5-character password gets the length toast.
		if (userName.equals("") || pwd.equals("")) {
			toast("帐号或密码不能为空");
		} else if (pwd.equals("") || pwd.length() < 6 || pwd.length() > 18) {
			toast("请输入6-18位密码");
		} else {
			if (pwd.equals("")) {
				toast("请输入密码");
			} else {

				RequestParams params = new RequestParams();
				// Phone is tried before e-mail. A name that matches neither shows the username tip
				// and returns before any dialog or request.
				if (isMobileNO(userName)) {
					params.addBodyParameter("userphone", userName);
				} else if (isEmail(userName)) {
					params.addBodyParameter("useremail", userName);
				} else {
					wrong_username_tips.setVisibility(View.VISIBLE);
					return;
				}

				progressDialog = PublishProgressDialog.createLoadingDialog(
						mContext, "正在登录");
				progressDialog.show();
				params.addBodyParameter("password", pwd);
				// The reply is expected on mHandler as a WHAT_LOGIN message.
				new AccountCallback(mContext).doLogin(params, mHandler);
			}
		}
	}

	// 验证手机号是否正确的方法
	private static boolean isMobileNO(String mobiles) {
		// Only length and first character are checked. Any 11-character string beginning with '1'
		// passes, and strings of 10 or 12 characters fail.
		if (mobiles.length() == 11) {
			if (mobiles.startsWith("1")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// 验证邮箱是否正确的方法
	private static boolean isEmail(String strEmail) {
		String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	@SuppressLint("HandlerLeak")
	class LoginHandler extends Handler {
		public LoginHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed for every message before the reply is decoded.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.handleMessage(msg);
			Bundle b = msg.getData();
			switch (msg.what) {
			case AccountCallback.WHAT_LOGIN:
				// Code 1 is success. Every other code, including 2, only toasts the server message
				// and keeps the screen open.
				if (b.getInt("code") == 1) {
					MobclickAgent.onProfileSignIn(userName);
					userSP.openEditor();
					// Stores the typed password in the user prefs, inside the openEditor and
					// closeEditor pair.
					userSP.setPassword(pwd);
					userSP.closeEditor();
					discoveryService.checkLogin();
					toast(b.getString("message"));
					finish();
				} else if (b.getInt("code") == 2) {
					toast(b.getString("message"));
				} else {
					toast(b.getString("message"));
				}
				break;
			default:
				break;
			}
		}
	}

}
