/*
 * Lets the user pick one of two options, stored as 0 or 1, and saves the pick when the back button
 * is pressed. onCreate loads the stored value into changeStatus. The two option rows only change
 * that field and redraw the markers. Only the back button sends it to the server and, on code
 * 1001, writes it to the preferences and opens PersonalChangeActivity.
 */
package com.alrelia.todaychina.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONObject;

public class SexChangeActivity extends BaseActivity implements View.OnClickListener {
	
	@ViewInject(R.id.change_back_btn)
	ImageView change_back_btn;
	@ViewInject(R.id.change_to_man)
	RelativeLayout change_to_man;
	@ViewInject(R.id.change_man_pic)
	ImageView change_man_pic;
	@ViewInject(R.id.change_to_woman)
	RelativeLayout change_to_woman;
	@ViewInject(R.id.change_woman_pic)
	ImageView change_woman_pic;
	
	private Context mContext;
	private DiscoveryServiceImpl discoveryService;
	private UserSharedPrefs userSP;
	
	/**
	 * Current selection, set to 0 by the man row and 1 by the woman row; a loaded value other than
	 * 1 is drawn as the man row.
	 */
	private int changeStatus;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		discoveryService = DiscoveryServiceImpl.getInstance();
		userSP = new UserSharedPrefs(mContext);
		changeStatus = userSP.getSex();
		setView();
		setClickListener();
	}

	/**
	 * Shows exactly one marker: 1 reveals the woman marker, and every other value, such as 0 or an
	 * unset value, reveals the man marker.
	 */
	private void setView() {
		if (changeStatus == 1) {
			change_man_pic.setVisibility(View.GONE);
			change_woman_pic.setVisibility(View.VISIBLE);
		} else {
			change_man_pic.setVisibility(View.VISIBLE);
			change_woman_pic.setVisibility(View.GONE);
		}
	}

	private void setClickListener() {
		change_back_btn.setOnClickListener(this);
		change_to_man.setOnClickListener(this);
		change_to_woman.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.change_back_btn:
			// The back button always sends the current selection, even if unchanged, and the
			// screen closes only on code 1001; other codes leave it open.
			discoveryService.modifySex(changeStatus, new CustomResponseListener() {
				@Override
				public void onResponse(JSONObject response) {
					LogUtils.d(response.toString());
				  	try {
			            if (response.getInt("code") == 1001) {
			            	toast("修改用户性别成功");
		            		// The preference is written only after the server's 1001, between
		            		// openEditor and closeEditor.
		            		userSP.openEditor();
		            		userSP.setSex(changeStatus);		            		
		            		userSP.closeEditor();
		            		intent=new Intent(SexChangeActivity.this,PersonalChangeActivity.class);
		            		startActivity(intent);
			            	finish();
			            } else if (response.getInt("code") == 1002) {
			            	toast("修改用户性别失败");
			            }
			          } catch (Exception e) {
			            e.printStackTrace();
			          }
				}
			});
			break;
		case R.id.change_to_man:
			changeStatus = 0;
			setView();
			break;
		case R.id.change_to_woman:
			changeStatus = 1;
			setView();
			break;
		}	
		
	}


	@Override
	protected int getLayoutId() {
		return R.layout.activity_sex_change;
	}

}
