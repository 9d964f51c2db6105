/*
 * Hosts the map, air monitoring and discover fragments in one container and switches between them
 * by showing and hiding, never replacing, so each keeps its state once added. currentTab, mapView
 * and info are shared between the click handlers and the lifecycle methods. A searched area
 * arrives as the "info" extra, at creation or through onNewIntent, and is applied by showInfo only
 * once the map fragment has a MapView; onResume retries it. The map centre is saved on pause, and
 * the unread count is reread from MyApplication on resume and whenever the receiver gets a
 * "num_update" broadcast.
 */
package com.alrelia.todaychina;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.MapView;
import com.alrelia.mapapi.MyLocationOverlay;
import com.alrelia.todaychina.activity.PersonalActivity;
import com.alrelia.todaychina.activity.SearchActivity;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.fragment.DiscoverFragment;
import com.alrelia.todaychina.fragment.MapFragment;
import com.alrelia.todaychina.fragment.MonitorFragment;
import com.alrelia.todaychina.model.Information;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 主界面：地图、空气监测和发现三个标签页。
 */
public class NewMainActivity extends BaseActivity implements View.OnClickListener {

	/** 界面在前台(onResume 到 onPause 之间)，MyApplication 据此决定是否发送未读数广播 */
	public static boolean isForeground = false;
	public static final String MESSAGE_RECEIVED_ACTION = "com.alrelia.todaychina.MESSAGE_RECEIVED_ACTION";

	/**
	 * These values index the fragment and tag arrays in showTab, so their order must match map,
	 * monitor, discover.
	 */
	private static final int TAB_MAP = 0;
	private static final int TAB_MONITOR = 1;
	private static final int TAB_DISCOVER = 2;

	@ViewInject(R.id.ll_tab_maps)
	LinearLayout ll_tab_maps;
	@ViewInject(R.id.iv_maps)
	ImageView iv_maps;
	@ViewInject(R.id.ll_tab_monitor)
	LinearLayout ll_tab_monitor;
	@ViewInject(R.id.iv_monitor)
	ImageView iv_monitor;
	@ViewInject(R.id.ll_tab_discovery)
	LinearLayout ll_tab_discovery;
	@ViewInject(R.id.iv_discovery)
	ImageView iv_discovery;
	@ViewInject(R.id.tv_unread_num)
	TextView tv_unread_num;
	@ViewInject(R.id.main_search)
	ImageView main_search;
	@ViewInject(R.id.main_list_btn)
	ImageView main_list_btn;
	@ViewInject(R.id.iv_show_sub)
	ImageView iv_show_sub;
	@ViewInject(R.id.main_location)
	ImageView main_location;

	private MapFragment mapFragment;
	private MonitorFragment monitorFragment;
	private DiscoverFragment discoverFragment;
	/**
	 * Starts at -1 so the first showTab call from onCreate never returns early.
	 */
	private int currentTab = -1;
	/** 当前显示的地图，由地图所在的 Fragment 设置 */
	private MapView mapView;
	/** 搜索结果要定位的地区，地图创建后再定位 */
	private Information info;
	/** 发现列表是否同时显示文章和订阅 */
	private boolean showAll = true;
	private MessageReceiver mMessageReceiver;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_newmain;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 界面重建时 FragmentManager 已恢复了各个 Fragment
		FragmentManager fm = getFragmentManager();
		// After recreation the FragmentManager already holds the restored fragments under these
		// tags; reusing them stops showTab from adding second copies. The tags must match those
		// used in showTab.
		mapFragment = (MapFragment) fm.findFragmentByTag("map");
		if (mapFragment == null) {
			mapFragment = new MapFragment();
		}
		monitorFragment = (MonitorFragment) fm.findFragmentByTag("monitor");
		if (monitorFragment == null) {
			monitorFragment = new MonitorFragment();
		}
		discoverFragment = (DiscoverFragment) fm.findFragmentByTag("discover");
		if (discoverFragment == null) {
			discoverFragment = DiscoverFragment.newInstance();
		}
		mapFragment.setZoomWidgetEnable(true);

		setClickListener();
		registerMessageReceiver();

		// Only stored here; the map has no view yet, so showInfo in onResume applies it.
		info = (Information) getIntent().getSerializableExtra("info");
		// Restores the tab saved in onSaveInstanceState, or opens the map tab on a fresh start.
		showTab(savedInstanceState == null ? TAB_MAP : savedInstanceState
				.getInt("tab", TAB_MAP));
	}

	private void setClickListener() {
		ll_tab_maps.setOnClickListener(this);
		ll_tab_monitor.setOnClickListener(this);
		ll_tab_discovery.setOnClickListener(this);
		main_search.setOnClickListener(this);
		main_list_btn.setOnClickListener(this);
		iv_show_sub.setOnClickListener(this);
		main_location.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_tab_maps:
			showTab(TAB_MAP);
			break;
		case R.id.ll_tab_monitor:
			showTab(TAB_MONITOR);
			break;
		case R.id.ll_tab_discovery:
			showTab(TAB_DISCOVER);
			break;
		case R.id.main_search:
			intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.main_list_btn:
			intent = new Intent(this, PersonalActivity.class);
			startActivity(intent);
			break;
		// 切换发现列表：全部 / 只看订阅
		case R.id.iv_show_sub:
			// The toggle flips only when the fragment accepts the change, so showAll and the
			// selected icon stay in step with what the list shows; selected means subscriptions
			// only.
			if (discoverFragment.setShowAll(!showAll)) {
				showAll = !showAll;
				iv_show_sub.setSelected(!showAll);
			}
			break;
		case R.id.main_location:
			moveToMyLocation();
			break;
		}
	}

	/**
	 * 显示一个标签页，隐藏其他的；Fragment 第一次显示时才加入
	 */
	private void showTab(int tab) {
		// Repeated taps, and showInfo calling this while the map tab is already open, commit no
		// transaction.
		if (tab == currentTab) {
			return;
		}
		currentTab = tab;
		Fragment[] fragments = { mapFragment, monitorFragment, discoverFragment };
		String[] tags = { "map", "monitor", "discover" };
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// With tab = 1 the monitor fragment is shown, or added on its first visit, while map and
		// discover are hidden if they were added; a fragment never visited stays out of the
		// container.
		for (int i = 0; i < fragments.length; i++) {
			if (i == tab) {
				if (fragments[i].isAdded()) {
					ft.show(fragments[i]);
				} else {
					ft.add(R.id.fl_main_content, fragments[i], tags[i]);
				}
			} else if (fragments[i].isAdded()) {
				ft.hide(fragments[i]);
			}
		}
		// 切换标签不需要随界面状态保存(onNewIntent 时状态可能已保存)
		ft.commitAllowingStateLoss();

		iv_maps.setImageResource(tab == TAB_MAP ? R.drawable.ic_maps_on
				: R.drawable.ic_maps_off);
		iv_monitor.setImageResource(tab == TAB_MONITOR ? R.drawable.tab_monitor_pressed
				: R.drawable.tab_monitor_normal);
		iv_discovery.setImageResource(tab == TAB_DISCOVER ? R.drawable.ic_discovery_on
				: R.drawable.ic_discovery_off);
		// 定位只对地图有效，订阅切换只对发现列表有效
		main_location.setVisibility(tab == TAB_DISCOVER ? View.GONE : View.VISIBLE);
		iv_show_sub.setVisibility(tab == TAB_DISCOVER ? View.VISIBLE : View.GONE);
	}

	/**
	 * 把当前显示的地图移到设备的位置；空气监测页同时查询该位置的空气质量
	 */
	private void moveToMyLocation() {
		// The overlay comes from the fragment of the current tab; the button is hidden on the
		// discover tab, so the map fragment's overlay serves only the map tab.
		MyLocationOverlay overlay = currentTab == TAB_MONITOR ? monitorFragment
				.getMyLocationOverlay() : mapFragment.getMyLocationOverlay();
		// Does nothing until a map fragment has called setMapView or the overlay exists.
		if (overlay == null || mapView == null) {
			return;
		}
		GeoPoint myLocation = overlay.getMyLocation();
		if (myLocation == null) {
			toast("暂时无法获取您的位置");
			return;
		}
		mapView.setMapCenter(myLocation);
		if (currentTab == TAB_MONITOR) {
			// Only the monitor tab takes the new position as its selected place.
			monitorFragment.setSelectLoc(myLocation);
		}
	}

	/**
	 * 地图 Fragment 显示时设置，定位按钮作用于这个地图
	 */
	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * 在地图页定位到搜索选中的地区
	 */
	private void showInfo() {
		MapView map = mapFragment.getMapView();
		// If the map view is not created yet, info is kept so the next onResume tries again.
		if (info == null || map == null) {
			return;
		}
		showTab(TAB_MAP);
		// Zoom is set before the centre, both from the searched area.
		map.setZoomLevel(info.zoom);
		map.setMapCenter(new GeoPoint(info.centerX, info.centerY));
		// Cleared so the same area is not applied again on every resume.
		info = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this search and not the one that
		// created the screen.
		setIntent(intent);
		Information newInfo = (Information) intent.getSerializableExtra("info");
		if (newInfo != null) {
			info = newInfo;
			showInfo();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 添加订阅成功后刷新发现列表，列表还没有创建时第一次显示会加载
		if (requestCode == MapFragment.REQ_SUBSCRIBE && resultCode == RESULT_OK
				&& discoverFragment.isAdded()) {
			discoverFragment.onRefresh();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", currentTab);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set after super.onResume and cleared first in onPause, so the flag covers only the time
		// the screen is in front.
		isForeground = true;
		setUnreadNum();
		showInfo();
	}

	@Override
	protected void onPause() {
		isForeground = false;
		// 保存地图中心，下次打开地图时回到这里
		MapView map = mapFragment.getMapView();
		if (map != null) {
			UserSharedPrefs userSP = new UserSharedPrefs(this);
			userSP.openEditor();
			userSP.setLocation(map.getMapCenter());
			userSP.closeEditor();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerMessageReceiver in onCreate; skipping it would leak the receiver.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	private void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter(MESSAGE_RECEIVED_ACTION);
		// MyApplication 发的是不带包名的隐式广播，不导出的接收器可能收不到；广播只让界面重读本地的未读数
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mMessageReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mMessageReceiver, filter);
		}
	}

	/**
	 * 发现标签上的未读数，为 0 时隐藏
	 */
	private void setUnreadNum() {
		int num = ((MyApplication) getApplication()).getUnreadNum();
		// Zero or a negative count hides the badge instead of showing it.
		if (num > 0) {
			tv_unread_num.setText(String.valueOf(num));
			tv_unread_num.setVisibility(View.VISIBLE);
		} else {
			tv_unread_num.setVisibility(View.GONE);
		}
	}

	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both the action and the "num_update" extra must match; other messages leave the
			// badge alone.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())
					&& "num_update".equals(intent.getStringExtra("message"))) {
				setUnreadNum();
			}
		}
	}
}
