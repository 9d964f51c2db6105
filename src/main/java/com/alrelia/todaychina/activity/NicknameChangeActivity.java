/*
 * Nickname edit screen. It strips spaces from the entry, checks its length and sends it through
 * the shared DiscoveryServiceImpl. On a success code it stores the name in user prefs and returns
 * to PersonalChangeActivity. The back button and a successful save both start
 * PersonalChangeActivity anew and finish this screen, rather than just popping back.
 */
package com.alrelia.todaychina.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

public class NicknameChangeActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.change_back_btn)
	ImageView change_back_btn;
	@ViewInject(R.id.save_nickname)
	TextView save_nickname;
	@ViewInject(R.id.nickname_edit)
	EditText nickname_edit;
	private Context mContext;
	private Intent intent;
	private DiscoveryServiceImpl discoveryService;
	private UserSharedPrefs userSP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		discoveryService = DiscoveryServiceImpl.getInstance();
		userSP = new UserSharedPrefs(mContext);

		setClickListener();
	}

	private void setClickListener() {
		change_back_btn.setOnClickListener(this);
		save_nickname.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_back_btn:
			intent = new Intent(this, PersonalChangeActivity.class);
			startActivity(intent);
			finish();
			break;
		// 修改昵称
		case R.id.save_nickname:
			// Removes all spaces, not just those at the ends, so 'ab cd e' becomes 'abcde' (5
			// characters) before the length check.
			final String nickName = nickname_edit.getText().toString()
					.replace(" ", "");
			// Allows 4 to 16 characters after spaces are removed, so 3 or 17 characters get the
			// toast.
			if (nickName.length() <= 3 || nickName.length() >= 17) {
				toast("请输入长度为4-16位的昵称");
			} else {
				// The nickname is URI-encoded for the request, but the unencoded nickName is what
				// gets saved locally on success.
				discoveryService.modifyNickname(Uri.encode(nickName),
						new CustomResponseListener() {
							@Override
							public void onResponse(JSONObject response) {
								LogUtils.d(response.toString());
								try {
									// 1001 means success and 1002 failure. Any other code does
									// nothing visible, and a JSON read error is only printed.
									if (response.getInt("code") == 1001) {
										toast("修改昵称成功");
										userSP.openEditor();
										userSP.setUserNickname(nickName);
										userSP.closeEditor();
										intent = new Intent(
												NicknameChangeActivity.this,
												PersonalChangeActivity.class);
										startActivity(intent);
										finish();
									} else if (response.getInt("code") == 1002) {
										toast("修改昵称失败，");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_nickname_change;
	}
}
