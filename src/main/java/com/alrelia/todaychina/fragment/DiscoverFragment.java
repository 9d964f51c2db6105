/*
 * Shows a pull-to-refresh list of news topics and, for a logged-in user, their subscriptions. A
 * tap on a topic opens a web page and a tap on a subscription opens its detail screen. The first
 * load and each refresh fetch the latest topics, then the subscription list when logged in. Paging
 * asks for topics older than earliestTime and stops once the topic count reaches the server total.
 * onResume and onHiddenChanged start refreshes when the login state, the account or the unread
 * count calls for one.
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
import com.alrelia.mapapi.utils.ResourseUtil;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.activity.SubscribeDetailActivity;
import com.alrelia.todaychina.activity.WebviewActivity;
import com.alrelia.todaychina.adapter.DiscoverAdapterVerThree;
import com.alrelia.todaychina.model.Subscription;
import com.alrelia.todaychina.model.Topic;
import com.alrelia.todaychina.util.ToastUtil;
import com.alrelia.todaychina.view.DividerItemDecoration;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻界面
 */
public class DiscoverFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnMoreListener {

    @ViewInject(R.id.lv_topic)
    SuperRecyclerView lv_topic;

    DiscoverAdapterVerThree adapter;
    MyApplication myApplication;
    /**
     * Paging cursor: the release_time of the last topic in the latest parsed page, passed to
     * getTenTopicsBefore. Being static, it is shared by every instance of this fragment, and it
     * stays 0 until a page parses.
     */
    public static long earliestTime = 0;
    DiscoveryServiceImpl discoveryService;
    /**
     * Total topic count reported by the server; paging stops once the adapter holds this many
     * topics.
     */
    int total = 0;
    Activity activity;
    private Handler mHandler;
    /**
     * Login state seen at the last check; onResume compares it with the current state to decide
     * whether to refresh.
     */
    boolean isLogin = false;

    public DiscoverFragment() {
    }

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        if (adapter == null)
            adapter = new DiscoverAdapterVerThree(activity);
        discoveryService = DiscoveryServiceImpl.getInstance();
        adapter.setDiscoveryService(discoveryService);
        isLogin = discoveryService.isLogin();

        myApplication = MyApplication.getInstance();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding redraws the list only when resetPushKey returns true; showing again refreshes
        // only when the unread count is above zero.
        if (hidden) {
            if (myApplication.resetPushKey()) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (myApplication.getUnreadNum() > 0) {
                onRefresh();
            }
        }
    }

    /**
     * Sets up the list and loads the latest topics if the adapter is empty
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {
            // Inflating with a null parent means the root's layout parameters from the XML are not
            // applied.
            View view = inflater.inflate(R.layout.fragment_discover, null);
            ViewUtils.inject(this, view);
            activity = getActivity();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            lv_topic.setLayoutManager(linearLayoutManager);

            // Posts the more-progress changes in onMoreAsked to the main thread.
            mHandler = new Handler(Looper.getMainLooper());
            lv_topic.setRefreshListener(this);
            lv_topic.setRefreshingColorResources(android.R.color.holo_orange_light, android.R.color.holo_blue_light,
                    android.R.color.holo_green_light, android.R.color.holo_red_light);
            final DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
            decoration.setSpace(ResourseUtil.dip2px(activity, 5));
            lv_topic.addItemDecoration(decoration);
            lv_topic.setupMoreListener(this, 1);
            // The progress view stays up until the adapter is attached in one of the listener
            // branches below.
            lv_topic.showProgress();
            View emptyView = lv_topic.getEmptyView();
            // Shared by the first load and the empty-view retry. Each branch (topics and
            // subscriptions loaded, subscriptions failed, topics failed) ends by attaching the
            // adapter, which replaces the progress view.
            final CustomResponseListener firstLoadListener = new CustomResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                    if (discoveryService.isLogin()) {
                        discoveryService.listSubscription(new CustomResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                super.onResponse(response);
                                handleSubscriptions(response);
                                lv_topic.setAdapter(adapter);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                lv_topic.setAdapter(adapter);
                            }
                        });
                    } else
                        lv_topic.setAdapter(adapter);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    discoveryService.clearTickets();
                    lv_topic.setAdapter(adapter);
                }
            };
            // The first request is sent only when the adapter holds no items.
            if (adapter.getItemCount() == 0) {
                discoveryService.getLastTopics(firstLoadListener);
            }
            // A tap on the empty view shows progress again and repeats the first load with the
            // same listener.
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lv_topic.showProgress();
                    discoveryService.getLastTopics(firstLoadListener);
                }
            });
            adapter.setOnRecyclerViewItemClickListener(new DiscoverAdapterVerThree.OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClick(View view, Object discoverVerThree) {
                    // Any item that is not a Topic is cast to Subscription, so an item of another
                    // type would throw ClassCastException here.
                    if (discoverVerThree instanceof Topic) {
                        Intent intent = new Intent(activity, WebviewActivity.class);
                        intent.putExtra("topic", (Topic) discoverVerThree);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, SubscribeDetailActivity.class);
                        intent.putExtra("subscription", (Subscription) discoverVerThree);
                        startActivity(intent);
                    }
                }
            });

            return view;
        }
    }

    private void handleSubscriptions(JSONObject response) {
        try {
            int total = response.getInt("total");
            List<Subscription> subscriptions = new ArrayList<>();
            JSONArray jsonArray = response.getJSONArray("favorites");
            // The loop runs to the server's total, not the array length. If total is larger,
            // getJSONObject throws, the catch ends parsing, and the subscriptions parsed so far
            // are never added.
            for (int i = 0; i < total; i++) {
                Subscription subscription = new Subscription();
                subscription.fromJson(jsonArray.getJSONObject(i));

                subscriptions.add(subscription);
            }

            // Subscriptions are handed over in one call after parsing, so a parse error discards
            // the whole batch.
            adapter.addSubscriptions(subscriptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将adapter的isShowAll值改变，并且刷新
     *
     * @param showAll
     */
    public boolean setShowAll(boolean showAll) {
        // Returns true only when subscriptions exist. Otherwise a toast says either that the list
        // is empty (logged in) or that login is needed, and false is returned.
        if (adapter.getSubSize() > 0) {
            adapter.setShowAll(showAll);
            adapter.notifyDataSetChanged();
            return true;
        } else if (discoveryService.isLogin()) {
            Toast.makeText(activity, "订阅记录为空", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "请先登录后再查看订阅", Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics library records time spent on this
        // page.
        MobclickAgent.onPageStart("DiscoverFragment");
        // Refreshes when checkLogin returns true or the login state differs from the snapshot,
        // then updates the snapshot for the next resume.
        if (discoveryService.checkLogin() || isLogin != discoveryService.isLogin()) {
            onRefresh();
            isLogin = discoveryService.isLogin();
        }
        // A nonzero intent type and its data go to the adapter once; resetting the type to 0 stops
        // a later resume from applying them again.
        if (myApplication.getIntentType() != 0) {
            adapter.update(myApplication.getIntentType(), myApplication.getData());
            myApplication.setIntentType(0);
        }
        // One resume can start more than one refresh, because this check runs after the login
        // check.
        if (myApplication.isChangeAccount()) {
            onRefresh();
            myApplication.setChangeAccount(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DiscoverFragment");
    }

    private void handleResponse(JSONObject response) {
        try {
            // Only code 1001 is parsed; any other code leaves the topics, total and earliestTime
            // as they were.
            if (response.getInt("code") == 1001) {
                JSONArray jsonArray = response.getJSONArray("list");
                // The server total is overwritten with every page, so the stop test in onMoreAsked
                // uses the latest value.
                total = response.getInt("total");
                List<Topic> topics = new ArrayList<>();
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    Topic topic = new Topic();
                    topic.fromJson(jsonArray.getJSONObject(i));
                    topics.add(topic);
                }

                // If the list is empty, len - 1 is -1 and getJSONObject throws; the catch skips
                // addTopics and leaves earliestTime unchanged.
                earliestTime = jsonArray.getJSONObject(len - 1).getLong("release_time");
                adapter.addTopics(topics);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        // No request is made once the topic count (items less subscriptions) reaches the server
        // total; the more spinner is hidden on the main thread.
        if (adapter.getItemCount() - adapter.getSubSize() >= total) {
            // For example, 25 items with 5 subscriptions and a total of 20 give 20 topics, so no
            // request is made.
            ToastUtil.showToast(activity, "已加载完毕");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    lv_topic.hideMoreProgress();
                }
            });
        } else {
            // The request starts inside the posted task, so the more spinner is already showing
            // when it goes out.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    lv_topic.showMoreProgress();
                    discoveryService.getTenTopicsBefore(earliestTime, new CustomResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A response with a code other than 1001 adds nothing; the spinner is
                            // still hidden and the list redrawn.
                            handleResponse(response);
                            lv_topic.hideMoreProgress();
                            adapter.notifyDataSetChanged();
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

    @Override
    public void onRefresh() {
        // The old items are cleared only once a response arrives, so a failed refresh keeps them
        // on screen.
        discoveryService.getLastTopics(new CustomResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The list is cleared before the code is checked, so a response with a code other
                // than 1001 leaves it empty.
                adapter.clear();
                handleResponse(response);
                if (discoveryService.isLogin()) {
                    discoveryService.listSubscription(new CustomResponseListener() {

                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            handleSubscriptions(response);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);

                            adapter.notifyDataSetChanged();
                        }
                    });
                } else
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                Toast.makeText(activity, "刷新失败，请稍候重试", Toast.LENGTH_SHORT).show();
                discoveryService.clearTickets();
                // Only the error path stops the pull-to-refresh indicator here.
                lv_topic.setRefreshing(false);
            }
        });

    }
}
