package com.alrelia.todaychina;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alrelia.todaychina.db.UserSharedPrefs;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * The account requests: login and logout at the CAS server, register and password reset at the
 * user centre, feedback at the API server. Each result reaches the handler as a Message whose what
 * names the request and whose data holds "code" (1 done, 0 refused, 2 no answer) and "message".
 */
public class AccountCallback {
	/** Login and logout. */
	public static final int WHAT_LOGIN = 1996619777;
	/**
	 * Each request has its own what, so one handler can tell the answers apart.
	 */
	public static final int WHAT_REGIST = 1996619778;
	public static final int WHAT_SEND_PHONE = 1996619783;
	public static final int WHAT_SEND_EMAIL = 1996619784;
	public static final int WHAT_CODE_CHECK = 1996619793;
	public static final int WHAT_NEW_PWD = 1996619794;
	public static final int WHAT_FEEDBACK = 1996619797;

	/**
	 * A POST here creates a TGT. The TGT URL then takes DELETE for logout and POST for a service
	 * ticket.
	 */
	private static final String CAS_TICKETS = "https://sso.casportal.example/cas/v1/tickets";
	private static final String SHOP_USERCENTER = "https://www.shop-service.example/usercenter/";
	private static final String PORTAL_USERCENTER = "https://www.portal.example/usercenter/";
	private static final String FEEDBACK_URL = "https://api.geoview.example/v1/user/feedback";
	/**
	 * Sent with code 2 when no HTTP status came back.
	 */
	private static final String NET_ERROR = "网络错误,请检查您的网络连接";

	private Context mContext;
	private UserSharedPrefs userSP;

	public AccountCallback(Context context) {
		mContext = context;
		userSP = new UserSharedPrefs(context);
	}

	/**
	 * Logs in with the params' "userphone" or "useremail" and "password": the CAS server answers
	 * 201 with the TGT URL in Location, which is stored with the account.
	 */
	public void doLogin(RequestParams params, final Handler handler) {
		String phone = getBodyParam(params, "userphone");
		// The phone wins when both are given.
		final String username = phone != null ? phone : getBodyParam(params, "useremail");
		final String password = getBodyParam(params, "password");
		RequestParams casParams = new RequestParams();
		casParams.addBodyParameter("username", username);
		casParams.addBodyParameter("password", password);
		new HttpUtils().send(HttpMethod.POST, CAS_TICKETS, casParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Without Location there is no TGT to keep, so nothing is stored and code 2 is
				// sent.
				Header location = responseInfo.getFirstHeader("Location");
				if (location == null) {
					sendResult(handler, WHAT_LOGIN, 2, "通讯错误,登录失败");
					return;
				}
				// All login fields are written in one openEditor/closeEditor session.
				userSP.openEditor();
				userSP.setTGT(location.getValue());
				userSP.setUsername(username);
				userSP.setPassword(password);
				// An @ marks an email. The other contact field is emptied so a value from an
				// earlier login does not linger.
				if (username.contains("@")) {
					userSP.setUserEmail(username);
					userSP.setUserPhone("");
				} else {
					userSP.setUserPhone(username);
					userSP.setUserEmail("");
				}
				userSP.setHasLogin(true);
				userSP.closeEditor();
				sendResult(handler, WHAT_LOGIN, 1, "登录成功");
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				sendFailure(handler, WHAT_LOGIN, error, "帐号或密码错误", "通讯错误,登录失败");
			}
		});
	}

	/**
	 * Deletes the TGT at the CAS server and forgets the login. Without a connection the login is
	 * kept; a TGT the server no longer knows is forgotten as well.
	 */
	public void logout(final Handler handler) {
		String TGT = userSP.getTGT();
		// Without a TGT there is nothing to delete at the server, so the local login is cleared at
		// once.
		if ("".equals(TGT)) {
			clearLogin();
			sendResult(handler, WHAT_LOGIN, 1, "注销成功");
			return;
		}
		new HttpUtils().send(HttpMethod.DELETE, TGT, new RequestParams(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				clearLogin();
				sendResult(handler, WHAT_LOGIN, 1, "注销成功");
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Code 0 means no status came back: the login is kept so logout can be tried
				// again. Any status from the server clears the login.
				if (error.getExceptionCode() == 0) {
					sendResult(handler, WHAT_LOGIN, 2, NET_ERROR);
				} else {
					clearLogin();
					sendResult(handler, WHAT_LOGIN, 1, "注销成功");
				}
			}
		});
	}

	/**
	 * Registers the params' "userphone" or "useremail" with "password" at the user centre.
	 */
	public void regist(RequestParams params, Handler handler) {
		new HttpUtils().send(HttpMethod.POST, PORTAL_USERCENTER + "register", params,
				new UserCenterCallBack(handler, WHAT_REGIST, "注册成功", "注册失败", "通讯错误,注册失败"));
	}

	/**
	 * Sends a reset code to the params' "phone"; the session cookie of the answer is stored for
	 * codeCheck and setNewPwd.
	 */
	public void forgotPsdSendPhone(RequestParams params, Handler handler) {
		// onDone runs only on code 1, so the cookie is stored only when the code was sent.
		new HttpUtils().send(HttpMethod.GET, SHOP_USERCENTER + "forgetLoginPassword_sendCode?", params,
				new UserCenterCallBack(handler, WHAT_SEND_PHONE, "验证码已发送", "验证码发送失败", "通讯错误,验证码发送失败") {
					@Override
					void onDone(ResponseInfo<String> responseInfo) {
						saveSessionId(responseInfo);
					}
				});
	}

	/**
	 * Sends a reset code to the params' "email"; the session cookie is stored as for the phone.
	 */
	public void forgotPsdSendEmail(RequestParams params, Handler handler) {
		new HttpUtils().send(HttpMethod.GET, SHOP_USERCENTER + "forgetLoginPassword_sendCode_email.htm?", params,
				new UserCenterCallBack(handler, WHAT_SEND_EMAIL, "验证码已发送,", "验证码发送失败", "通讯错误,验证码发送失败") {
					@Override
					void onDone(ResponseInfo<String> responseInfo) {
						saveSessionId(responseInfo);
					}
				});
	}

	/**
	 * Checks the params' "scode" at url; refused (code 0) means a wrong code.
	 */
	public void codeCheck(RequestParams params, String url, Handler handler) {
		// url is chosen by the caller.
		new HttpUtils().send(HttpMethod.GET, url, params,
				new UserCenterCallBack(handler, WHAT_CODE_CHECK, "验证码正确", "验证码错误", "通讯错误,验证失败"));
	}

	/**
	 * Sets the params' "newPassword" at url for the account whose code was checked.
	 */
	public void setNewPwd(RequestParams params, String url, Handler handler) {
		new HttpUtils().send(HttpMethod.POST, url, params,
				new UserCenterCallBack(handler, WHAT_NEW_PWD, "密码重置成功,请重新登录", "密码重置失败", "通讯错误,密码重置失败"));
	}

	/**
	 * Sends the params' "content" to the API server, with a service ticket when logged in.
	 */
	public void doFeedback(final RequestParams params, final Handler handler) {
		String TGT = userSP.getTGT();
		// Without a TGT the feedback goes out without a ticket.
		if ("".equals(TGT)) {
			sendFeedback(params, handler);
			return;
		}
		RequestParams stParams = new RequestParams();
		stParams.addBodyParameter("service", FEEDBACK_URL);
		// POSTing the service to the TGT URL returns a service ticket as the body.
		new HttpUtils().send(HttpMethod.POST, TGT, stParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The body is the ticket itself, added as the ticket query parameter.
				params.addQueryStringParameter("ticket", responseInfo.result);
				sendFeedback(params, handler);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A 4xx here means the TGT was refused, hence the expired-login message.
				sendFailure(handler, WHAT_FEEDBACK, error, "登录已失效,请重新登录", "通讯错误,反馈失败");
			}
		});
	}

	private void sendFeedback(RequestParams params, final Handler handler) {
		new HttpUtils().send(HttpMethod.POST, FEEDBACK_URL, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// The feedback API uses 1001 for success, not 1. A missing code throws and is
					// reported as code 2.
					if (json.getInt("code") == 1001) {
						sendResult(handler, WHAT_FEEDBACK, 1, "反馈成功");
					} else {
						sendResult(handler, WHAT_FEEDBACK, 0, json.optString("message", "反馈失败"));
					}
				} catch (Exception e) {
					sendResult(handler, WHAT_FEEDBACK, 2, "通讯错误,反馈失败");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				sendFailure(handler, WHAT_FEEDBACK, error, "反馈失败", "通讯错误,反馈失败");
			}
		});
	}

	/**
	 * A user centre answer: JSON {code: 1 done, else refused; message}. onDone runs before a done
	 * result is sent.
	 */
	private class UserCenterCallBack extends RequestCallBack<String> {
		private Handler handler;
		private int what;
		private String doneMsg, refusedMsg, failMsg;

		UserCenterCallBack(Handler handler, int what, String doneMsg, String refusedMsg, String failMsg) {
			this.handler = handler;
			this.what = what;
			this.doneMsg = doneMsg;
			this.refusedMsg = refusedMsg;
			this.failMsg = failMsg;
		}

		/**
		 * Hook for subclasses. By default it does nothing.
		 */
		void onDone(ResponseInfo<String> responseInfo) {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			JSONObject json;
			try {
				// A body that is not JSON counts as no answer (code 2).
				json = new JSONObject(responseInfo.result);
			} catch (Exception e) {
				sendResult(handler, what, 2, failMsg);
				return;
			}
			// A missing code reads as 0 and so counts as refused.
			if (json.optInt("code") == 1) {
				onDone(responseInfo);
				// The server's message is preferred over the fixed one.
				sendResult(handler, what, 1, json.optString("message", doneMsg));
			} else {
				sendResult(handler, what, 0, json.optString("message", refusedMsg));
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			sendFailure(handler, what, error, refusedMsg, failMsg);
		}
	}

	/**
	 * No answer: code 2 with the network message; 4xx: code 0 (refused); other statuses: code 2.
	 */
	private void sendFailure(Handler handler, int what, HttpException error, String refusedMsg, String failMsg) {
		// Treated as the HTTP status, with 0 for no answer. For example, 403 gives code 0 and 500
		// gives code 2.
		int status = error.getExceptionCode();
		if (status == 0) {
			sendResult(handler, what, 2, NET_ERROR);
		} else if (status >= 400 && status < 500) {
			sendResult(handler, what, 0, refusedMsg);
		} else {
			sendResult(handler, what, 2, failMsg);
		}
	}

	/**
	 * Each result is a new Message with its own Bundle. handler must not be null.
	 */
	private void sendResult(Handler handler, int what, int code, String message) {
		Bundle bundle = new Bundle();
		bundle.putInt("code", code);
		bundle.putString("message", message);
		Message msg = new Message();
		msg.what = what;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Stores the JSESSIONID of the answer's Set-Cookie headers.
	 */
	private void saveSessionId(ResponseInfo<String> responseInfo) {
		// Only the name=value part before the first ; is read. If several JSESSIONID cookies
		// arrive, the last one is kept.
		for (Header header : responseInfo.getHeaders("Set-Cookie")) {
			String cookie = header.getValue().split(";")[0].trim();
			if (cookie.startsWith("JSESSIONID=")) {
				userSP.openEditor();
				userSP.setSessionId(cookie.substring("JSESSIONID=".length()));
				userSP.closeEditor();
			}
		}
	}

	/**
	 * Clears every stored user field and sets sex back to 0.
	 */
	private void clearLogin() {
		userSP.openEditor();
		userSP.setTGT("");
		userSP.setUsername("");
		userSP.setPassword("");
		userSP.setUserId("");
		userSP.setUserPhone("");
		userSP.setUserEmail("");
		userSP.setUserNickname("");
		userSP.setUser_picture("");
		userSP.setSex(0);
		userSP.setHasLogin(false);
		userSP.closeEditor();
	}

	/**
	 * Only body parameters are searched. Returns null when the name is absent.
	 */
	private static String getBodyParam(RequestParams params, String name) {
		for (NameValuePair pair : params.getBodyParams()) {
			if (pair.getName().equals(name)) {
				return pair.getValue();
			}
		}
		return null;
	}
}
