/*
 * Personal profile screen: it shows either a logged-in panel (account name, nickname, avatar, sex
 * icon) or a logged-out panel, based on UserSharedPrefs, and wires the buttons for navigation,
 * cache clearing, logout, rules and update checks. An update check runs in the background at
 * creation. Its JSON lands in updateJson, and checkUpdate turns it into updatable, newVersion,
 * updateURL and updateLog, which showUpdate later reads. Logout hands mHandler to AccountCallback.
 * LogoutHandler then closes the confirm dialog and re-renders the panels when the result code is
 * 1.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelia.todaychina.AccountCallback;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.NewMainActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.JsonRequestAction;
import com.alrelia.todaychina.action.UpdateService;
import com.alrelia.todaychina.action.UserServiceImpl;
import com.alrelia.todaychina.db.ShareMsgSharedPrefs;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.util.FileUtil;
import com.alrelia.todaychina.util.Runner;
import com.alrelia.todaychina.util.SimpleTask;
import com.alrelia.todaychina.view.CircleImageView;
import com.alrelia.todaychina.view.TipsDialog;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends BaseActivity {
	private Context mContext;
	private UserSharedPrefs userSP;
	private String userNickname;
	private String userName;
	private String userPicpath;
	private LogoutHandler mHandler;
	/**
	 * Holds the logout confirm dialog. doLogout creates it and both the cancel button and
	 * LogoutHandler dismiss it.
	 */
	private Dialog progressDialog;
	private Intent intent;

	JsonRequestAction action;
	/**
	 * Written by the background part of a SimpleTask and read in its onFinish, which passes it to
	 * checkUpdate.
	 */
	private JSONObject updateJson;
	private String currentVersion, newVersion, updateURL, updateLog;
	/**
	 * updatable and lastChecktime are set only in checkUpdate. The version button reuses them for
	 * 60,000 ms after the last check.
	 */
	private boolean updatable = false;
	private long lastChecktime = 0;
	private DownloadManager manager;
	private ShareMsgSharedPrefs msgSharedPrefs;
	UserServiceImpl userService;

	@ViewInject(R.id.personal_exit)
	TextView personal_exit;
	@ViewInject(R.id.personal_edit)
	TextView personal_edit;
	@ViewInject(R.id.personal_head_icon)
	CircleImageView personal_head_icon;
	@ViewInject(R.id.personal_phone)
	TextView personal_phone;
	@ViewInject(R.id.personal_nickname)
	TextView personal_nickname;
	@ViewInject(R.id.user_sex)
	ImageView user_sex;
	@ViewInject(R.id.tv_company)
	TextView tv_company;

	/* 当前未登录状态下 */
	@ViewInject(R.id.personal_login_btn)
	CircleImageView personal_login_btn;

	@ViewInject(R.id.personal_has_login)
	RelativeLayout personal_has_login;
	@ViewInject(R.id.personal_has_logout)
	RelativeLayout personal_has_logout;
	@ViewInject(R.id.personal_log_out)
	TextView personal_log_out;
	@ViewInject(R.id.personal_feedback)
	TextView personal_feedback;
	@ViewInject(R.id.personal_clear)
	TextView personal_clear;
	@ViewInject(R.id.version_update)
	TextView version_update;
	@ViewInject(R.id.personal_version_text)
	TextView personal_version_text;
	@ViewInject(R.id.new_update_num)
	TextView new_update_num;
	// 规则条款跳转
	@ViewInject(R.id.personal_rule_layout)
	RelativeLayout rule_layout;
	@ViewInject(R.id.rule_enter_icon)
	TextView rule_enter_icon;
	/**
	 * A value of 1 selects ic_nv in checkLayout, and any other value selects ic_nan.
	 */
	private int userSex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// A Handler built with no arguments binds to the current thread's looper. onCreate runs on
		// the main thread, so handleMessage can touch views.
		mHandler = new LogoutHandler();

		userSP = new UserSharedPrefs(mContext);
		msgSharedPrefs = new ShareMsgSharedPrefs(mContext);
		// checkLayout reads userSP, so the prefs must be created first.
		checkLayout();
		setListeners();

		userService = new UserServiceImpl(this);
		// Kept for showUpdate and deldateApk, which query and remove downloads by id.
		manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			currentVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		personal_version_text.setText("中国 | maps.example  Beta " + currentVersion);
		action = userService.getRequestAction();
		// The startup check fills the update label without showing a dialog. The dialog appears
		// only from the version button.
		new SimpleTask(new Runner() {
			@Override
			public void doInBackground() {
				action.neglectCacheOnce();
				updateJson = action.checkVersion();
			}

			@Override
			public void onFinish() {
				checkUpdate(updateJson);
			}
		}).execute();
	}

	@Override
	protected void onStart() {
		// Prefs are re-read and the panels redrawn on every start, so a login made in another
		// screen shows on return. On first launch this repeats what onCreate did.
		// setOnClickListener replaces the earlier listeners rather than adding to them.
		super.onStart();
		mContext = this;
		userSP = new UserSharedPrefs(mContext);
		checkLayout();
		setListeners();
	}

	private void setListeners() {
		personal_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, NewMainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		personal_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the edit button checks the login flag. The head-icon click opens the same
				// screen without that check.
				if (userSP.getHasLogin()) {
					Intent intent = new Intent();
					intent.setClass(mContext, PersonalChangeActivity.class);
					startActivity(intent);
					finish();
				} else {
					toast("请先登录");
				}
			}
		});
		personal_head_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, PersonalChangeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		personal_login_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
			}
		});

		personal_log_out.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogout();
			}
		});

		personal_feedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, FeedbackActivity.class);
				startActivity(intent);
			}
		});

		personal_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled while the cache directory is deleted, so a second tap
				// cannot start a parallel deletion. onFinish re-enables it.
				personal_clear.setClickable(false);
				new SimpleTask(new Runner() {
					@Override
					public void doInBackground() {
						FileUtil.deleteDirectory(mContext.getCacheDir(), false);
					}

					@Override
					public void onFinish() {
						toast("缓存清除成功");
						personal_clear.setClickable(true);
					}
				}).execute();
			}
		});

		version_update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 一分钟内直接使用上次的检查结果
				if (System.currentTimeMillis() - lastChecktime < 60 * 1000) {
					// Example: lastChecktime 100,000 and a click at 130,000 gives a 30,000 ms gap,
					// so the stored result is reused. A click at 170,000 gives 70,000, so a new
					// check runs.
					if (updatable) {
						showUpdate();
					} else {
						toast("没有更新");
					}
				} else {
					toast("正在检查更新，请稍候");
					new SimpleTask(new Runner() {
						@Override
						public void doInBackground() {
							action.neglectCacheOnce();
							updateJson = action.checkVersion();
						}

						@Override
						public void onFinish() {
							// checkUpdate must run before updatable is read, because it refreshes
							// both updatable and lastChecktime.
							checkUpdate(updateJson);
							if (updatable) {
								showUpdate();
							} else {
								toast("没有更新");
							}
						}
					}).execute();
				}
			}
		});
		// 条款跳转操作
		rule_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, RuleActivity.class);
				startActivity(intent);
			}
		});
	}

	private void checkLayout() {
		// The two panels are swapped by visibility. The logout button is enabled only while logged
		// in.
		if (userSP.getHasLogin()) {
			personal_has_login.setVisibility(View.VISIBLE);
			personal_has_logout.setVisibility(View.INVISIBLE);
			personal_log_out.setEnabled(true);
			getuserName();
			personal_phone.setText(userName);
			// An empty nickname leaves whatever text the view already had.
			if (!"".equals(userNickname)) {
				personal_nickname.setText(userNickname);
			}
			// An empty picture path falls back to the default login portrait.
			if (!userPicpath.equals("")) {
				personal_head_icon.setImageURI(Uri.parse(userPicpath));
			} else {
				personal_head_icon.setImageResource(R.drawable.head_portrait_login);
			}
			if(userSex == 1){
				user_sex.setImageResource(R.drawable.ic_nv);
			}else {
				user_sex.setImageResource(R.drawable.ic_nan);
			}
		} else {
			personal_has_login.setVisibility(View.INVISIBLE);
			personal_has_logout.setVisibility(View.VISIBLE);
			personal_log_out.setEnabled(false);
		}
		// The end year is formatted from the device clock on every call.
		tv_company.setText("Copyright  2007-"+ new SimpleDateFormat("yyyy").format(new Date(System.currentTimeMillis())) +" 示例公司 ");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_personal;
	}

	/**
	 * Loads the profile fields into the activity fields between openEditor and closeEditor. The
	 * display name uses the phone when it is non-empty and otherwise falls back to the email. For
	 * example, phone "" and email "a@b" give "邮箱账号:a@b".
	 */
	private void getuserName() {
		userSP.openEditor();
		String userPhone = userSP.getUserPhone();
		String userEmail = userSP.getUserEmail();
		userNickname = userSP.getUserNickname();
		userSex = userSP.getSex();
		userPicpath = userSP.getUser_picture();
		userSP.closeEditor();
		if(userPhone.equals("")){
			userName = "邮箱账号:"+userEmail;
		}else{
			userName = "手机号:"+userPhone;
		}
	}

	private void doLogout() {
		progressDialog = TipsDialog.createTipsDialog(mContext, "是否注销登录?");
		TextView confirm = (TextView) progressDialog.findViewById(R.id.tips_confirm);
		TextView cancle = (TextView) progressDialog.findViewById(R.id.tips_cancle);
		// Confirm does not dismiss the dialog itself. LogoutHandler dismisses it when the logout
		// result arrives.
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AccountCallback(mContext).logout(mHandler);
			}
		});
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
		progressDialog.show();
	}
	/**
	 * Reads the fields that the last checkUpdate set.
	 */
	private void showUpdate() {
		UpdateDialogActivity.Confirm(this, mContext.getText(R.string.update_title), updateLog,
				mContext.getText(R.string.update_btnupdate), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						DownloadManager.Query query = new DownloadManager.Query();
						Long downloadId = msgSharedPrefs.getUpdateId();
						Intent intent = new Intent(mContext, UpdateService.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("updateURL", updateURL);
						intent.putExtra("newVersion", newVersion);
						intent.setType("application/vnd.android.package-archive");
						// A stored id of 0 means no download is recorded, so UpdateService starts
						// straight away.
						if (downloadId == 0) {
							startService(intent);
						} else {
							query.setFilterById(downloadId);
							Cursor cursor = manager.query(query);
							// Paused, pending and running downloads are left alone, so no second
							// download starts. If the id is no longer known to DownloadManager,
							// the cursor is empty and nothing happens.
							if (cursor.moveToFirst()) {
								int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
								switch (status) {
								case -1:
									break;
								case DownloadManager.STATUS_PAUSED:
									break;
								case DownloadManager.STATUS_PENDING:
									break;
								case DownloadManager.STATUS_RUNNING:
									break;
								case DownloadManager.STATUS_SUCCESSFUL:
									// The id is reset to 0 before the service restarts, so the
									// next tap starts from the no-download case.
									msgSharedPrefs.openEditor();
									msgSharedPrefs.setUpdateId(0L);
									msgSharedPrefs.closeEditor();
									startService(intent);
									break;
								case DownloadManager.STATUS_FAILED:
									// On failure the old file and the download entry are removed
									// before a fresh download starts.
									deldateApk();
									manager.remove(downloadId);
									msgSharedPrefs.openEditor();
									msgSharedPrefs.setUpdateId(0L);
									msgSharedPrefs.closeEditor();
									startService(intent);
									break;
								}
							}
							cursor.close();
						}
					}
				}, mContext.getText(R.string.update_btnnext), null);
	}

	/**
	 * Deletes the file of the download stored under the deldate id, but only when its URI has the
	 * file scheme and the file exists. The id is cleared only after a deletion, so a missing file
	 * leaves the id in place.
	 */
	private void deldateApk() {
		Long deldateId = msgSharedPrefs.getDeldateId();
		if (deldateId != 0) {
			Uri oldApkUri = manager.getUriForDownloadedFile(deldateId);
			if (oldApkUri != null && oldApkUri.getScheme().compareTo("file") == 0) {
				String oldApkPath = oldApkUri.getPath();
				File oldApk = new File(oldApkPath);
				if (oldApk.exists()) {
					oldApk.delete();
					msgSharedPrefs.openEditor();
					msgSharedPrefs.setDeldateId(0L);
					msgSharedPrefs.closeEditor();
				}
			}
		}
	}

	private void checkUpdate(JSONObject json) {
		try {
			// The time is stamped before parsing, so a null or malformed response is also reused
			// for a minute.
			lastChecktime = System.currentTimeMillis();
			if (json == null) {
				updatable = false;
				personal_version_text.setText("中国 | maps.example  Beta " + currentVersion);
				new_update_num.setText("没有更新");
				new_update_num.setTextColor(Color.WHITE);
			} else {
				// updatable is set before the fields are read. If a key is missing, the
				// JSONException sets it back to false, so no update is offered.
				updatable = true;
				newVersion = json.getString("version");
				updateURL = json.getString("download_url");
				updateLog = json.getString("update_log");
				new_update_num.setText("new Beta" + newVersion);
				// This is an opaque ARGB color: alpha FF, then RGB FFD817.
				new_update_num.setTextColor(0xFFFFD817);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			updatable = false;
		}
	}

	/**
	 * An inner, non-static class, so it reads progressDialog and calls toast and checkLayout on
	 * the activity.
	 */
	@SuppressLint("HandlerLeak")
	class LogoutHandler extends Handler {

		public LogoutHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			// The dialog is closed whatever the result code is.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			// 注销结果
			case AccountCallback.WHAT_LOGIN:
				// Code 1 reports the sign-off to analytics and re-runs checkLayout, which re-reads
				// the login flag. Code 2 and every other code only toast the server message.
				if (b.getInt("code") == 1) {
					toast(b.getString("message"));
					MobclickAgent.onProfileSignOff();
					checkLayout();
				} else if (b.getInt("code") == 2) {
					toast(b.getString("message"));
				} else {
					toast(b.getString("message"));
				}
				break;
			}
		}
	}
}
