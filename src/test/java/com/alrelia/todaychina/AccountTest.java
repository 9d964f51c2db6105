/*
 * Robolectric tests that drive the account screens by clicking views and typing into EditTexts.
 * They then check toasts, visibility, UserSharedPrefs and the state the Backend recorded. Server
 * answers arrive asynchronously, so most steps wait on a condition with TestSupport.waitFor
 * instead of asserting at once. The private helpers at the end log in, register through
 * AccountCallback directly, submit the login form, fill the reset form and set text on a view by
 * id.
 */
package com.alrelia.todaychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.activity.FeedbackActivity;
import com.alrelia.todaychina.activity.ForgetPwdFristActivity;
import com.alrelia.todaychina.activity.ForgetPwdSecondActivity;
import com.alrelia.todaychina.activity.LoginActivity;
import com.alrelia.todaychina.activity.NicknameChangeActivity;
import com.alrelia.todaychina.activity.PersonalActivity;
import com.alrelia.todaychina.activity.PersonalChangeActivity;
import com.alrelia.todaychina.activity.RegistActivity;
import com.alrelia.todaychina.activity.RuleActivity;
import com.alrelia.todaychina.activity.SexChangeActivity;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** Accounts and profile: login, registration, password reset, personal screen, feedback, profile change. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Fetched again before each test. Used to read back sessions, sent codes, feedback, request
	 * URLs and profile fields.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
	}

	@Test
	public void loginFromPersonalScreenShowsTheAccount() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// any click.
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		main.findViewById(R.id.main_list_btn).performClick();
		// TestSupport.next yields a controller for the PersonalActivity that main started. Keeping
		// the controller lets the screen be cycled later.
		ActivityController<PersonalActivity> pc = TestSupport.next(main, PersonalActivity.class);
		PersonalActivity personal = pc.get();
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_has_logout).getVisibility());
		personal.findViewById(R.id.personal_login_btn).performClick();
		LoginActivity login = TestSupport.next(personal, LoginActivity.class).get();
		// The password must be masked at first, and the show toggle must remove the
		// PasswordTransformationMethod.
		EditText pwd = type(login, R.id.login_password_et, Backend.PASSWORD);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		login.findViewById(R.id.login_password_show).performClick();
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		type(login, R.id.login_username_et, Backend.PHONE);
		login.findViewById(R.id.btn_submit_login).performClick();
		// Success is seen as the login screen finishing. The toast, the Backend session and
		// DiscoveryServiceImpl's login flag are checked only after that.
		TestSupport.waitFor("login", login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.loggedIn(Backend.PHONE));
		assertTrue(DiscoveryServiceImpl.getInstance().isLogin());
		pc.pause().stop().restart().start().resume();
		String shown = TestSupport.shownText(personal.getWindow().getDecorView());
		assertTrue(shown, shown.contains("手机号:" + Backend.PHONE));
		assertTrue(shown, shown.contains("Copyright  2007-"));
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_has_login).getVisibility());
	}

	@Test
	public void loginRefusesBadInput() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Checks run in order: empty fields; passwords of 5 and 19 characters, just outside 6-18;
		// then the username abc, which only shows the inline wrong-username tip.
		submitLogin(login, "", "");
		assertEquals("帐号或密码不能为空", ShadowToast.getTextOfLatestToast());
		submitLogin(login, Backend.PHONE, "12345");
		assertEquals("请输入6-18位密码", ShadowToast.getTextOfLatestToast());
		submitLogin(login, Backend.PHONE, "1234567890123456789");
		assertEquals("请输入6-18位密码", ShadowToast.getTextOfLatestToast());
		submitLogin(login, "abc", Backend.PASSWORD);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_wrong_username_tips).getVisibility());
		// A wrong password and an offline Backend both go through a request, so their toasts are
		// awaited. Afterwards the screen must still be open and nothing saved as logged in.
		submitLogin(login, Backend.EMAIL, "wrongpwd");
		TestSupport.waitFor("refusal", () -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		backend.offline = true;
		submitLogin(login, Backend.EMAIL, Backend.PASSWORD);
		TestSupport.waitFor("network", () -> "网络错误,请检查您的网络连接".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(new UserSharedPrefs(login).getHasLogin());
	}

	@Test
	public void registerThenLogIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_regist_enter).performClick();
		RegistActivity regist = TestSupport.next(login, RegistActivity.class).get();
		type(regist, R.id.regist_username_et, "new@example.com");
		// A 3-character password is refused with a toast straight away, before the valid one is
		// typed.
		type(regist, R.id.regist_password_et, "123");
		regist.findViewById(R.id.btn_submit_regist).performClick();
		assertEquals("请输入6-18位密码", ShadowToast.getTextOfLatestToast());
		type(regist, R.id.regist_password_et, "secret1");
		regist.findViewById(R.id.btn_submit_regist).performClick();
		TestSupport.waitFor("regist", regist::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Finishing registration opens a new LoginActivity. The new account must log in there, and
		// its email must be stored in UserSharedPrefs.
		LoginActivity again = TestSupport.next(regist, LoginActivity.class).get();
		submitLogin(again, "new@example.com", "secret1");
		TestSupport.waitFor("login", again::isFinishing);
		assertEquals("new@example.com", new UserSharedPrefs(again).getUserEmail());
	}

	@Test
	public void forgottenPasswordIsResetByPhoneAndByEmail() {
		String phone = "13700000001", mail = "reset@example.com";
		// Each reset path, by phone and by email, gets its own account and old password.
		register(phone, "oldpwd1");
		register(mail, "oldpwd1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password_enter).performClick();
		ForgetPwdFristActivity first = TestSupport.next(login, ForgetPwdFristActivity.class).get();
		View next = first.findViewById(R.id.forget_frist_next_btn);
		// Next stays disabled until both the username and the code fields have text.
		assertFalse(next.isEnabled());
		type(first, R.id.forget_frist_username_et, phone);
		assertFalse(next.isEnabled());
		type(first, R.id.forget_frist_pin_et, "000000");
		assertTrue(next.isEnabled());
		next.performClick();
		// A code entered before any was sent is refused with a toast.
		assertEquals("请先发送验证码", ShadowToast.getTextOfLatestToast());
		first.findViewById(R.id.forget_frist_sent_pin).performClick();
		TestSupport.waitFor("code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		type(first, R.id.forget_frist_username_et, mail);
		next.performClick();
		// Changing the username after sending invalidates the code. Switching back to the phone
		// restores the account the code was sent to.
		assertEquals("用户名已改变，请重新发送验证码", ShadowToast.getTextOfLatestToast());
		type(first, R.id.forget_frist_username_et, phone);
		String code = backend.lastCode(phone);
		// A code sure to differ from the real one: 111111 when the real code is 000000, and 000000
		// otherwise.
		type(first, R.id.forget_frist_pin_et, code.equals("000000") ? "111111" : "000000");
		next.performClick();
		TestSupport.waitFor("tip", () -> first.findViewById(R.id.forget_frist_wrong_pin_tips).getVisibility() == View.VISIBLE);
		type(first, R.id.forget_frist_pin_et, code);
		next.performClick();
		TestSupport.waitFor("step two", first::isFinishing);
		ForgetPwdSecondActivity second = TestSupport.next(first, ForgetPwdSecondActivity.class).get();
		View tip = second.findViewById(R.id.forget_second_wrong_password_tips);
		// Mismatched and too-short passwords must each show the tip. It is hidden in between so
		// the second check cannot pass on the first tip.
		setPasswords(second, "newpwd1", "newpwd2");
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.setVisibility(View.GONE);
		setPasswords(second, "12345", "12345");
		assertEquals(View.VISIBLE, tip.getVisibility());
		setPasswords(second, "newpwd1", "newpwd1");
		TestSupport.waitFor("reset", second::isFinishing);
		// Logging in with the new password shows the reset reached the Backend.
		logIn(phone, "newpwd1");

		ForgetPwdFristActivity byMail = Robolectric.buildActivity(ForgetPwdFristActivity.class).setup().get();
		type(byMail, R.id.forget_frist_username_et, mail);
		byMail.findViewById(R.id.forget_frist_sent_pin).performClick();
		TestSupport.waitFor("mail", () -> "验证码已发送,请到邮箱查收".equals(ShadowToast.getTextOfLatestToast()));
		type(byMail, R.id.forget_frist_pin_et, backend.lastCode(mail));
		byMail.findViewById(R.id.forget_frist_next_btn).performClick();
		TestSupport.waitFor("step two", byMail::isFinishing);
		ForgetPwdSecondActivity mailSecond = TestSupport.next(byMail, ForgetPwdSecondActivity.class).get();
		setPasswords(mailSecond, "mailpwd", "mailpwd");
		TestSupport.waitFor("reset", mailSecond::isFinishing);
		logIn(mail, "mailpwd");
		// Every URL the Backend received is checked, so neither reset may put newPassword in a
		// URL.
		for (String url : backend.requests()) {
			assertFalse(url, url.contains("newPassword"));
		}
	}

	@Test
	public void personalScreenLogsOutClearsCacheAndShowsTerms() throws Exception {
		logIn(Backend.EMAIL, Backend.PASSWORD);
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		String shown = TestSupport.shownText(personal.getWindow().getDecorView());
		assertTrue(shown, shown.contains("邮箱账号:" + Backend.EMAIL));

		// An empty file in a cache subdirectory. After clearing, the cache directory must have no
		// entries at all, so the subdirectory must be removed too.
		File cached = new File(personal.getCacheDir(), "img/tile.png");
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		personal.findViewById(R.id.personal_clear).performClick();
		TestSupport.waitFor("clear", () -> "缓存清除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, personal.getCacheDir().listFiles().length);

		personal.findViewById(R.id.personal_rule_layout).performClick();
		RuleActivity rule = TestSupport.next(personal, RuleActivity.class).get();
		assertTrue(((TextView) rule.findViewById(R.id.rule_view)).getText().toString().startsWith("今日中国 使用条款"));

		personal.findViewById(R.id.personal_log_out).performClick();
		// Log-out first asks through a dialog with the tips_text and tips_confirm views.
		// Confirming must bring back the logged-out panel and clear the login flag.
		Dialog tips = ShadowDialog.getLatestDialog();
		assertEquals("是否注销登录?", ((TextView) tips.findViewById(R.id.tips_text)).getText().toString());
		tips.findViewById(R.id.tips_confirm).performClick();
		TestSupport.waitFor("logout", () -> personal.findViewById(R.id.personal_has_logout).getVisibility() == View.VISIBLE);
		assertFalse(new UserSharedPrefs(personal).getHasLogin());
	}

	@Test
	public void feedbackReachesTheServer() {
		logIn(Backend.PHONE, Backend.PASSWORD);
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		personal.findViewById(R.id.personal_feedback).performClick();
		FeedbackActivity feedback = TestSupport.next(personal, FeedbackActivity.class).get();
		View submit = feedback.findViewById(R.id.feedback_submit_suggest);
		// Submit is enabled only while the text field has content. After success the field is
		// emptied and submit is disabled again.
		assertFalse(submit.isEnabled());
		EditText text = type(feedback, R.id.feedback_text_et, "希望增加夜间模式");
		assertTrue(submit.isEnabled());
		submit.performClick();
		TestSupport.waitFor("feedback", () -> "意见已经反馈成功,非常感谢您宝贵的意见".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backend.feedback().contains("希望增加夜间模式"));
		assertEquals("", text.getText().toString());
		assertFalse(submit.isEnabled());
	}

	@Test
	public void profileChangeSavesNicknameSexAndAvatar() throws Exception {
		// A logged-out personal screen refuses to open the profile editor.
		PersonalActivity loggedOut = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		loggedOut.findViewById(R.id.personal_edit).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		register("13700000002", "profile1");
		logIn("13700000002", "profile1");
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		personal.findViewById(R.id.personal_edit).performClick();
		PersonalChangeActivity change = TestSupport.next(personal, PersonalChangeActivity.class).get();

		change.findViewById(R.id.change_nickname_select).performClick();
		NicknameChangeActivity nick = TestSupport.next(change, NicknameChangeActivity.class).get();
		// A 3-character nickname is refused. The accepted nickname mixes Chinese characters with
		// &, and it must reach the Backend unchanged.
		type(nick, R.id.nickname_edit, "abc");
		nick.findViewById(R.id.save_nickname).performClick();
		assertEquals("请输入长度为4-16位的昵称", ShadowToast.getTextOfLatestToast());
		type(nick, R.id.nickname_edit, "星空&观察者");
		nick.findViewById(R.id.save_nickname).performClick();
		TestSupport.waitFor("nickname", nick::isFinishing);
		assertEquals("星空&观察者", backend.nickname("13700000002"));
		// Each editor returns to a new PersonalChangeActivity, so change is looked up again from
		// the screen that just finished.
		change = TestSupport.next(nick, PersonalChangeActivity.class).get();
		assertEquals("星空&观察者", ((TextView) change.findViewById(R.id.change_nickname)).getText().toString());

		change.findViewById(R.id.change_sex_select).performClick();
		SexChangeActivity sex = TestSupport.next(change, SexChangeActivity.class).get();
		sex.findViewById(R.id.change_to_woman).performClick();
		sex.findViewById(R.id.change_back_btn).performClick();
		TestSupport.waitFor("sex", sex::isFinishing);
		assertEquals("修改用户性别成功", ShadowToast.getTextOfLatestToast());
		// Choosing woman is stored as sex 1. The final personal screen shows it with the ic_nv
		// drawable.
		assertEquals(1, backend.sex("13700000002"));
		change = TestSupport.next(sex, PersonalChangeActivity.class).get();

		// A 64x64 PNG in the cache dir serves as the picked image. The ACTION_GET_CONTENT request
		// is answered with its file Uri.
		File picked = new File(change.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		change.findViewById(R.id.change_photo_select).performClick();
		Intent pick = shadowOf(change).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(change).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The upload counts as done once the Backend's avatar path contains /upload/. The personal
		// screen then shows a head image 64 pixels wide.
		TestSupport.waitFor("avatar", () -> backend.avatar("13700000002") != null && backend.avatar("13700000002").contains("/upload/"));
		change.findViewById(R.id.change_back_btn).performClick();
		PersonalActivity after = TestSupport.next(change, PersonalActivity.class).get();
		String shown = TestSupport.shownText(after.getWindow().getDecorView());
		assertTrue(shown, shown.contains("星空&观察者"));
		Drawable head = ((ImageView) after.findViewById(R.id.personal_head_icon)).getDrawable();
		assertEquals(64, head.getIntrinsicWidth());
		assertEquals(R.drawable.ic_nv, shadowOf(((ImageView) after.findViewById(R.id.user_sex)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Returns only once the login screen finishes, the same success signal the tests rely on.
	 */
	private static void logIn(String name, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submitLogin(login, name, pwd);
		TestSupport.waitFor("login " + name, login::isFinishing);
	}

	/** A fresh account, so that the seeded users stay as other tests expect them. */
	private static void register(String name, String pwd) {
		// Names containing @ are sent as useremail and all others as userphone. A code of 1 in the
		// handler's Bundle counts as success.
		RequestParams params = new RequestParams();
		params.addBodyParameter(name.contains("@") ? "useremail" : "userphone", name);
		params.addBodyParameter("password", pwd);
		// A one-element array lets the anonymous handler pass the reply's data back to this
		// method.
		Bundle[] got = new Bundle[1];
		new AccountCallback(RuntimeEnvironment.getApplication()).regist(params, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got[0] = msg.getData();
			}
		});
		TestSupport.waitFor("register " + name, () -> got[0] != null);
		assertEquals(1, got[0].getInt("code"));
	}

	private static void submitLogin(LoginActivity login, String name, String pwd) {
		type(login, R.id.login_username_et, name);
		type(login, R.id.login_password_et, pwd);
		login.findViewById(R.id.btn_submit_login).performClick();
		// Idling the main looper runs the posted work, so local checks and their toasts complete
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setPasswords(ForgetPwdSecondActivity second, String a, String b) {
		type(second, R.id.forget_second_password_et_frist, a);
		type(second, R.id.forget_second_password_et_second, b);
		second.findViewById(R.id.forget_second_finish_btn).performClick();
	}

	/**
	 * setText notifies any TextWatcher on the field, as typing would.
	 */
	private static EditText type(Activity activity, int id, String text) {
		EditText et = (EditText) activity.findViewById(id);
		et.setText(text);
		return et;
	}
}
