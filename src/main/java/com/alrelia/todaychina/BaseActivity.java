/*
 * Gives every screen the same start and end: onCreate sets the layout the subclass names and
 * injects the annotated views into it, then records the screen in ActiivtyStack; onDestroy removes
 * it again only when it is really finishing.
 */
package com.alrelia.todaychina;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;

/**
 * 所有界面的父类：设置 getLayoutId() 给出的布局，注入 @ViewInject 控件。
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// Injection needs the layout already set, since the annotated views are looked up in it.
		ViewUtils.inject(this);
		ActiivtyStack.getAcitvityManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		// 关闭的界面从 ActiivtyStack 中去掉(已在结束中，popActivity 的 finish 不再有作用)；
		// 因配置改变而重建的界面不去掉
		if (isFinishing()) {
			ActiivtyStack.getAcitvityManager().popActivity(this);
		}
		super.onDestroy();
	}

	protected abstract int getLayoutId();

	public void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
