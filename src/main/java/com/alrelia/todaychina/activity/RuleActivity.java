/*
 * Shows the terms of service from the asset rule.txt in a TextView, with a back button that simply
 * finishes. readRule loads the whole asset into memory and decodes it as UTF-8.
 */
package com.alrelia.todaychina.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 服务条款界面：显示 assets 中的 rule.txt。
 */
public class RuleActivity extends BaseActivity {

	@ViewInject(R.id.rule_back_btn)
	ImageView rule_back_btn;
	@ViewInject(R.id.rule_view)
	TextView rule_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rule_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rule_view.setText(readRule());
	}

	private String readRule() {
		try {
			InputStream in = getAssets().open("rule.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at the end, and only the first len bytes of each 4096-byte chunk are
			// copied, so a short last chunk adds no stale bytes.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// If the asset cannot be read, the screen shows empty text instead of failing.
			return "";
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_rule;
	}
}
