/*
 * Shows a pull-to-refresh, endlessly scrolling list of discovery items in a SuperRecyclerView,
 * filled through DiscoveryServiceImpl callbacks. The first load and each refresh call
 * getMapMessage, and subscribeHandleResponse parses those items into discoverVerThreeList. It then
 * requests getLastTopics, and handleResponse merges both batches, sorts them newest first, passes
 * them to the adapter and attaches the adapter to the view. Scrolling near the end asks for items
 * older than the static earliestTime cursor until the adapter holds total items, and onResume
 * reloads when the service reports a login change.
 */
package com.alrelia.todaychina.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.baidu.mobstat.StatService;
import com.alrelia.mapapi.utils.ResourseUtil;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.activity.WebviewActivity;
import com.alrelia.todaychina.adapter.DiscoverAdapterVerThree;
import com.alrelia.todaychina.model.DiscoverVerThree;
import com.alrelia.todaychina.util.ToastUtil;
import com.alrelia.todaychina.view.DividerItemDecoration;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragmentVerThree extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnMoreListener {

	@ViewInject(R.id.lv_topic)
	SuperRecyclerView lv_topic;

	Activity activity;
	/**
	 * Staging buffer: parsed items wait here until handleResponse passes them to the adapter and
	 * empties it.
	 */
	public List<DiscoverVerThree> discoverVerThreeList;
	DiscoverAdapterVerThree adapterVerThree;
	DiscoveryServiceImpl discoveryService;
	/**
	 * Item count reported by the latest successful response; onMoreAsked stops paging once the
	 * adapter holds this many.
	 */
	int total = 0;
	/**
	 * Static, so shared by every instance: the release_time of the last entry in the latest
	 * handled list, used as the cursor for the next older page.
	 */
	public static long earliestTime = 0;

	boolean isLogin = false;

	public static DiscoverFragmentVerThree newInstance() {

		return new DiscoverFragmentVerThree();
	}

	/**
	 * Runs before onCreateView, so the adapter, service and recorded login state exist when the
	 * view wires them up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		activity = getActivity();
		// 初始化
		if (adapterVerThree == null) {
			// This local shadows the field, so the buffer assigned to the field below is a
			// separate list that the adapter never sees.
			List<DiscoverVerThree> discoverVerThreeList = new ArrayList<DiscoverVerThree>();
			adapterVerThree = new DiscoverAdapterVerThree(activity, discoverVerThreeList);
		}
		discoveryService = DiscoveryServiceImpl.getInstance();
		discoverVerThreeList = new ArrayList<DiscoverVerThree>();
		adapterVerThree.setDiscoveryService(discoveryService);
		// 记录最后的登录状态
		isLogin = discoveryService.isLogin();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_discover, null);
		ViewUtils.inject(this, view);
		activity = getActivity();

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		lv_topic.setLayoutManager(linearLayoutManager);
		// Main-thread handler that onMoreAsked uses to post progress-indicator changes.
		mHandler = new Handler(Looper.getMainLooper());
		lv_topic.setRefreshListener(this);
		lv_topic.setRefreshingColorResources(android.R.color.holo_orange_light, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_red_light);
		DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), 1);
		decoration.setSpace(ResourseUtil.dip2px(activity, 5.0F));
		lv_topic.addItemDecoration(decoration);
		// With a threshold of one item, onMoreAsked fires when the user scrolls close to the end
		// of the list.
		lv_topic.setupMoreListener(this, 1);

		// 加载数据
		final View emptyView = lv_topic.getEmptyView();
		final CustomResponseListener subscribeLoadListener = new CustomResponseListener() {
			@Override
			public void onResponse(JSONObject response) {
				subscribeHandleResponse(response);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
			}
		};
		// Only an empty adapter triggers the initial load, so recreating the view over a filled
		// adapter reuses its items.
		if (adapterVerThree.getItemCount() == 0) {
			discoveryService.getMapMessage(subscribeLoadListener);
		}
		// Tapping the empty view shows a progress indicator and retries the same load.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lv_topic.showProgress();
				discoveryService.getMapMessage(subscribeLoadListener);
			}
		});
		// 设置监听事件
		adapterVerThree.setOnRecyclerViewItemClickListener(new DiscoverAdapterVerThree.OnRecyclerViewItemClickListener() {
			@Override
			public void onItemClick(View view, DiscoverVerThree data) {
				// Items of type 1 do nothing on click; any other type opens its link in
				// WebviewActivity and logs a view_article event.
				if (data.getType() != 1) {
					Intent intent = new Intent(activity, WebviewActivity.class);
					intent.putExtra("url", data.getLinkUrl());
					StatService.onEvent(activity, "view_article", data.getLinkUrl(), 1);
					activity.startActivity(intent);
				}
			}
		});
		return view;
	}

	/**
	 * A true checkLogin() alone forces a reload; otherwise a reload happens only when isLogin
	 * differs from the service, and the new state is stored afterwards.
	 */
	@Override
	public void onResume() {

		super.onResume();
		// 登录状态发生变化
		if (discoveryService.checkLogin() || isLogin != discoveryService.isLogin()) { // 重新加载数据
			onRefresh();
			isLogin = discoveryService.isLogin();
		}
	}

	/**
	 * 处理返回数据
	 *
	 * @param response
	 */
	private void handleResponse(JSONObject response) {

		// Responses with any code other than 1001 are ignored. An empty list makes the cursor
		// lookup throw after the adapter was filled, and the catch leaves earliestTime unchanged.
		try {
			if (response.getInt("code") == 1001) {
				JSONArray jsonArray = response.getJSONArray("list");
				DiscoverVerThree discoverVerThree;
				total = response.getInt("total");
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					discoverVerThree = new DiscoverVerThree();
					discoverVerThree.fromJson(jsonArray.getJSONObject(i));
					discoverVerThreeList.add(discoverVerThree);
				}
				// Sorts newest first, so release times 100, 300, 200 become 300, 200, 100; items
				// staged by subscribeHandleResponse are sorted in too.
				Collections.sort(discoverVerThreeList, new Comparator<DiscoverVerThree>() {
					@Override
					public int compare(DiscoverVerThree lhs, DiscoverVerThree rhs) {
						return lhs.getReleaseTime() > rhs.getReleaseTime() ? -1 : (lhs.getReleaseTime() == rhs.getReleaseTime() ? 0 : 1);
					}
				});
				adapterVerThree.addAll(discoverVerThreeList);
				// The adapter holds them now: the list gathers only the next response's items.
				discoverVerThreeList.clear();
				// The cursor comes from the last entry in response order, not from the sorted
				// list.
				earliestTime = jsonArray.getJSONObject(len - 1).getLong("release_time");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stages the getMapMessage items without showing them; they reach the adapter only when a
	 * later handleResponse sorts and adds them.
	 */
	private void subscribeHandleResponse(JSONObject response) {

		try {
			if (response.getInt("code") == 1001) {
				JSONArray jsonArray = response.getJSONArray("list");
				DiscoverVerThree discoverVerThree;
				total = response.getInt("total");
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					discoverVerThree = new DiscoverVerThree();
					discoverVerThree.fromJson(jsonArray.getJSONObject(i));
					discoverVerThreeList.add(discoverVerThree);
				}
				// The adapter is attached whether getLastTopics succeeds or fails; on failure the
				// staged items stay in the buffer.
				discoveryService.getLastTopics(new CustomResponseListener() {
					@Override
					public void onResponse(JSONObject response) {
						handleResponse(response);
						lv_topic.setAdapter(adapterVerThree);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						lv_topic.setAdapter(adapterVerThree);
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler mHandler;

	@Override
	public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {

		// With total 30 and 20 items shown, another page is requested; at 30 items the toast
		// reports that everything is loaded.
		if (adapterVerThree.getItemCount() >= total) {
			ToastUtil.showToast(activity, "已加载完毕");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					lv_topic.hideMoreProgress();
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					lv_topic.showMoreProgress();
					// Requests items older than the cursor; handleResponse appends them and moves
					// the cursor further back.
					discoveryService.getTenTopicsBefore(earliestTime, new CustomResponseListener() {
						@Override
						public void onResponse(JSONObject response) {
							handleResponse(response);
							lv_topic.hideMoreProgress();
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
							ToastUtil.showToast(activity, "加载失败");
							lv_topic.hideMoreProgress();
						}
					});
				}
			});
		}
	}


	/**
	 * Called by the swipe gesture and by onResume; a successful response goes through
	 * subscribeHandleResponse, which attaches the adapter again.
	 */
	@Override
	public void onRefresh() {


		discoveryService.getMapMessage(new CustomResponseListener() {
			@Override
			public void onResponse(JSONObject response) {
				// The adapter and the list are cleared before the new response is processed. Without
				// this, the refreshed items would be appended after the old ones.
				adapterVerThree.clear();
				discoverVerThreeList.clear();
				subscribeHandleResponse(response);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				// On failure the old items stay on screen, and the refresh spinner is stopped
				// here.
				Toast.makeText(activity, "刷新失败，请稍候重试", Toast.LENGTH_SHORT).show();
				lv_topic.setRefreshing(false);
			}
		});
	}
}
