/*
 * Shows a topic's comments in a pull-to-refresh list, pages in older comments, and posts new ones.
 * Pages are fetched with earliestTime as a cursor: each response appends to addComments, which
 * backs the adapter, and moves the cursor to the last entry's comment_time. A refresh clears the
 * list and reloads from the newest comments, and a successful post triggers that refresh. When the
 * server's total differs from the topic's comment count, the topic is updated and handed to the
 * application on pause; the back button also returns it as result 1001.
 */
package com.alrelia.todaychina.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.adapter.CommentAdapter;
import com.alrelia.todaychina.adapter.DiscoverAdapterVerThree;
import com.alrelia.todaychina.model.Comment;
import com.alrelia.todaychina.model.Topic;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.util.ToastUtil;
import com.alrelia.todaychina.xlistview.XListView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.back_btn)
	ImageView back_btn;
	@ViewInject(R.id.lv_comment_list)
	XListView lv_comment_list;
	@ViewInject(R.id.et_comment_content)
	EditText et_comment_content;
	@ViewInject(R.id.btn_comment_content)
	Button btn_comment_content;

	private DiscoveryServiceImpl discoveryService;
	List<Comment> comments;
	List<Comment> addComments = new ArrayList<Comment>();
	/**
	 * Server-reported comment count; starting at 10 lets the first load-more run, since the empty
	 * adapter's count of 0 is below it.
	 */
	int total = 10;
	private Topic topic;
	private CommentAdapter commentAdapter;
	/**
	 * Nonzero once a fetched total changed the topic's comment count; onPause reads it.
	 */
	private int type;
	/**
	 * Paging cursor: the next load-more asks for comments before this time, starting from when the
	 * activity was created.
	 */
	public long earliestTime = System.currentTimeMillis();

	/**
	 * True while a load-more request is in flight, so repeated triggers don't issue duplicate page
	 * requests.
	 */
	public boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		topic = getIntent().getParcelableExtra("topic");

		discoveryService = DiscoveryServiceImpl.getInstance();

		title.setText("评论(" + topic.commentNum + ")");

		commentAdapter = new CommentAdapter(CommentActivity.this, addComments);
		lv_comment_list.setAdapter(commentAdapter);

		this.setClickListener();

		lv_comment_list.setXListViewListener(lvListViewListener);
		lv_comment_list.setPullLoadEnable(true);
		lv_comment_list.startLoadMore();

	}

	private void setClickListener() {
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("topic", topic);
				setResult(1001, intent);
				finish();
			}
		});

		btn_comment_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input is rejected after trimming, but the 200-character limit below is
				// checked on the untrimmed text, so trailing spaces count toward it.
				if ("".equals(et_comment_content.getText().toString().trim())) {
					toast("评论内容不能为空");

				} else if (et_comment_content.getText().toString().length() > 200) {
					toast("评论字数最多200字");

				} else if (!discoveryService.isLogin()) {
					ToastUtil.showToast(CommentActivity.this, "请先登录");
					discoveryService.startLoginActivity();
				} else {
					try {
						// Stays disabled until the request answers either way, which keeps one tap
						// from posting twice.
						btn_comment_content.setEnabled(false);
						String content = URLEncoder.encode(et_comment_content.getText().toString().trim(), "utf-8");

						discoveryService.addComment(topic.topicId, content, new CustomResponseListener() {
							@Override
							public void onResponse(JSONObject response) {
								handleResponse(response);
								btn_comment_content.setEnabled(true);
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								btn_comment_content.setEnabled(true);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void handleResponse(JSONObject response) {
		try {
			if (response.getInt("code") == 1001) {
				toast("评论成功");
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_comment_content.getWindowToken(), 0);
				et_comment_content.getText().clear();
				// Reloads the first page, which clears the list and resets the paging cursor.
				lvListViewListener.onRefresh();
			} else {
				toast("评论失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleResult(JSONObject response) {
		try {
			if (response.getInt("code") == 1001) {
				JSONArray jsonArray = response.getJSONArray("list");
				total = response.getInt("total");

				// The total reflects the server's current count, so a mismatch means comments were
				// added or removed since the topic was loaded.
				if (topic.commentNum != total) {
					topic.commentNum = total;
					title.setText("评论(" + topic.commentNum + ")");
					type = 2;
				}

				comments = new ArrayList<Comment>();
				for (int i = 0; i < jsonArray.length(); i++) {
					Comment comment = new Comment();
					comment.fromJson(jsonArray.getJSONObject(i));
					comments.add(comment);
				}
				// The last entry's comment_time becomes the cursor; with an empty list this lookup
				// at index -1 throws, the catch below handles it, and nothing is appended.
				earliestTime = jsonArray.getJSONObject(jsonArray.length() - 1).getLong("comment_time");
				addComments.addAll(comments);
			} else {
				toast("评论列表获取失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private XListView.IXListViewListener lvListViewListener = new XListView.IXListViewListener() {
		@Override
		public void onLoadMore() {
			if (isLoading) {
				return;
			}
			// Stops once the list holds the whole total: with total 25, a count of 20 fetches
			// another page and a count of 25 shows the done toast.
			if (commentAdapter.getCount() >= total) {
				toast("已加载完毕");
				lv_comment_list.stopLoadMore();
			} else {
				discoveryService.getCommentsBefore(topic.topicId, earliestTime, new CustomResponseListener() {
					@Override
					public void onResponse(JSONObject response) {
						handleResult(response);
						commentAdapter.notifyDataSetChanged();
						lv_comment_list.stopLoadMore();
						isLoading = false;
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						lv_comment_list.stopLoadMore();
						isLoading = false;
					}
				});
				// Set after the request is queued; Volley delivers its callbacks later on the main
				// thread, so this line runs before either callback resets the flag.
				isLoading = true;
			}

		}

		@Override
		public void onRefresh() {
			discoveryService.getLastComments(topic.topicId, new CustomResponseListener() {
				@Override
				public void onResponse(JSONObject response) {
					// Cleared only when the response arrives, so the old entries stay visible
					// during the request; handleResult then moves earliestTime to the end of this
					// first page.
					addComments.clear();
					handleResult(response);
					commentAdapter.notifyDataSetChanged();
					lv_comment_list.smoothScrollToPosition(0);
				}
			});

			// Stops the refresh indicator right away, without waiting for the response.
			onLoad();
		}

	};

	private void onLoad() {
		lv_comment_list.stopRefresh();
		lv_comment_list.stopLoadMore();
		lv_comment_list.setRefreshTime(DateUtil.toDiscoveryTimeString(System.currentTimeMillis()));
	}

	@Override
	protected void onPause() {
		MyApplication myApplication = (MyApplication) this.getApplication();
		if (type != 0) {
			myApplication.setIntentType(DiscoverAdapterVerThree.COMMENT_NUM_CHANGED);
			myApplication.setData(topic);
		}
		super.onPause();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_comment;
	}

}
