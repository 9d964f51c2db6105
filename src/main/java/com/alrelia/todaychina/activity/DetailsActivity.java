/*
 * Shows one topic with its author, text, link card, like count and a paged comment list, and lets
 * the user comment, like, share and open the link. The topic arrives either as a parcelable extra
 * or, when opened from a push, is looked up asynchronously from a JSON extra's id and release
 * time; until then topic is null and the handlers check for it. Comments flow through the
 * XListView listener: refresh clears addComments and fetches the newest page, load-more fetches
 * the page before earliestTime, and handleResult appends each page to addComments and moves
 * earliestTime back. The server's total caps load-more, onPause hands the topic to the
 * application, and Weibo share results come back through onNewIntent and onResponse.
 */
package com.alrelia.todaychina.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.action.ShareAction;
import com.alrelia.todaychina.adapter.CommentAdapter;
import com.alrelia.todaychina.config.EnumActivity;
import com.alrelia.todaychina.model.Comment;
import com.alrelia.todaychina.model.Share;
import com.alrelia.todaychina.model.Topic;
import com.alrelia.todaychina.util.BitmapUtil;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.util.ToastUtil;
import com.alrelia.todaychina.view.CircleImageView;
import com.alrelia.todaychina.xlistview.XListView;
import com.alrelia.todaychina.xlistview.XListView.IXListViewListener;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the Weibo response interface so that handleWeiboResponse, called from onNewIntent,
 * can report a share result to onResponse.
 */
public class DetailsActivity extends BaseActivity implements
		IWeiboHandler.Response {
	
	@ViewInject(R.id.regist_back_btn)
	private ImageView regist_back_btn;// 返回按钮
	
	/**
	 * findView reassigns this field to the avatar view inside the list header, so the header copy
	 * is the one initData loads the image into.
	 */
	@ViewInject(R.id.iv_item_avatar)
	private CircleImageView iv_item_avatar;// 文章作者头像
	
	/**
	 * This and the header views below are taken from activity_list_head in findView, not from the
	 * activity layout.
	 */
	private TextView tv_item_nickname;// 作者昵称
	
	private TextView tv_item_topic_time;// 发布时间
	
	private TextView tv_item_content;// 内容
	
	private RoundedImageView iv_item_link_image;// 文章框的图片
	
	private TextView tv_item_link_name;// 文章框的名称
	
	private LinearLayout ll_item_link; // 文章框
	
	private ImageView iv_like; // 赞小图标
	
	private LinearLayout ll_item_like; // 赞父布局
	
	private TextView tv_item_praise;// 点赞数
	
	private TextView tv_item_share;// 分享
	
	@ViewInject(R.id.lv_comment_list)
	XListView lv_comment_list;
	
	@ViewInject(R.id.et_comment_content)
	private EditText et_comment_content;
	
	@ViewInject(R.id.btn_comment_content)
	private Button btn_comment_content;
	
	/**
	 * Holds only the page parsed by the latest handleResult call; a new list is made each time,
	 * and the lasting set is addComments.
	 */
	List<Comment> comments;
	
	private DiscoveryServiceImpl discoveryService;
	
	private CommentAdapter commentAdapter;
	
	// 到此刷新为止有多少评论
	List<Comment> addComments = new ArrayList<Comment>();
	
	/**
	 * Parses the push extra's release_time with second resolution; it is static and used only in
	 * onCreate.
	 */
	static SimpleDateFormat discoveryFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	public int screenWidth;
	public int screenHight;
	
	private View mListHead;
	// 列表数据总数
	int total = 10;
	/**
	 * Stays null on the push path until a returned topic matches the pushed id, and stays null if
	 * none does.
	 */
	Topic topic;
	private Context mContext;
	Dialog shareDialog;
	Share shareObject;
	ImageLoader imageLoader;
	TextView tv_header_comment_num;
	private Intent intent;
	private IWeiboShareAPI mWeiboShareAPI;
	private Handler mHandler;
	/**
	 * Kept only so that each ShareAction can be built with it.
	 */
	Bundle activitySavedInstanceState;
	
	// 已加载评论中最早的评论时间
	public long earliestTime = System.currentTimeMillis();
	
	/**
	 * Refresh restarts the list from the newest comments, while load-more pages backwards from
	 * earliestTime.
	 */
	private IXListViewListener lvListViewListener = new IXListViewListener() {
		
		@Override
		public void onRefresh() {
			// Opened from push, the topic is fetched later and may never be found: until then
			// there is nothing to reload, and the list only leaves its loading state.
			if (topic == null) {
				onLoad();
				return;
			}
			// onLoad at the end of this method runs as soon as the request is issued rather than
			// in the callback, so the header leaves its refresh state before the new page arrives.
			discoveryService.getLastComments(topic.topicId,
					new CustomResponseListener() {
						
						@Override
						public void onResponse(JSONObject response) {
							// 清空每次刷新和加载过后的元素，使再次刷新和加载哦可以加载到第一条元素
							addComments.clear();
							
							// addComments is cleared first because handleResult only appends;
							// without the clear, a refresh would add the newest page after the
							// rows already shown.
							handleResult(response);
							commentAdapter.notifyDataSetChanged();
							
						}
					});
			onLoad();
			
		}
		
		@Override
		public void onLoadMore() {
			if (topic == null) {
				onLoad();
				return;
			}
			// With a reported total of 23 and the adapter counting 23 rows, 23 >= 23, so no
			// request is made and only the footer is reset.
			if (commentAdapter.getCount() >= total) {
				toast("已加载完毕");
				// Posting defers onLoad to the main looper until the current listener call has
				// returned.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onLoad();
					}
				});
				return;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// earliestTime is the comment_time of the oldest comment loaded so far, so
					// each call asks for the next older page.
					discoveryService.getCommentsBefore(topic.topicId,
							earliestTime, new CustomResponseListener() {
								
								@Override
								public void onResponse(JSONObject response) {
									handleResult(response);
									commentAdapter.notifyDataSetChanged();
									// onLoad runs in both the success and the error callback, so
									// the footer leaves its loading state either way.
									onLoad();
								}
								
								@Override
								public void onErrorResponse(VolleyError error) {
									super.onErrorResponse(error);
									onLoad();
								}
							});
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		findView();
		activitySavedInstanceState = savedInstanceState;
		discoveryService = DiscoveryServiceImpl.getInstance();
		// initData uses imageLoader and startLoadMore posts on mHandler, so both are set first.
		imageLoader = ((MyApplication) mContext.getApplicationContext())
				.getImageLoader();
		mHandler = new Handler(Looper.getMainLooper());
		Intent intent = getIntent();
		// The topic extra is present when opened from inside the app; a push start carries a
		// jsonExtra string instead.
		topic = intent.getParcelableExtra("topic");
		
		// 为listView设置加载和刷新监听
		lv_comment_list.setXListViewListener(lvListViewListener);
		lv_comment_list.setPullLoadEnable(true);
		
		if (topic == null) {
			String jsonExtra = getIntent().getStringExtra("jsonExtra");
			
			try {
				JSONObject jsonObject = new JSONObject(jsonExtra);
				final String id = jsonObject.getString("id");
				final String releaseTime = jsonObject.getString("release_time");
				
				// A null extra, a missing id or release_time, or a date not in discoveryFormat's
				// pattern all throw here and end in finish().
				long time = discoveryFormat.parse(releaseTime).getTime();
				
				System.out.println(time);
				// Adding one second puts the bound just past the release time, which has
				// one-second resolution, so the pushed topic's own time lies before it.
				discoveryService.getTwoTopicsBefore(time + 1000,
						new CustomResponseListener() {
							
							@Override
							public void onResponse(JSONObject response) {
								super.onResponse(response);
								try {
									int code = response.getInt("code");
									// Only code 1001 is handled; any other code, or no id match
									// among the returned topics, leaves topic null and the header
									// empty.
									if (code == 1001) {
										JSONArray jsonArray = response
												.getJSONArray("list");
										total = response.getInt("total");
										int len = jsonArray.length();
										for (int i = 0; i < len; i++) {
											Topic topic = new Topic();
											topic.fromJson(jsonArray
													.getJSONObject(i));
											if (topic.topicId.equals(id)) {
												DetailsActivity.this.topic = topic;
												// initData must run before startLoadMore because it
												// creates the commentAdapter that onLoadMore reads.
												initData();
												lv_comment_list
														.startLoadMore();
												break;
												
											}
										}
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			} catch (Exception e1) {
				e1.printStackTrace();
				// A push without a readable id and release time has no topic to show.
				finish();
			}
			
		} else {
			initData();
			lv_comment_list.startLoadMore();
		}
		// A single Share object is reused; each share click overwrites its fields from the current
		// topic.
		shareObject = new Share();
		// 创建微博 SDK接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		
		setClickListener();
		
	}
	
	/**
	 * 初始化列表头部控件
	 */
	private void findView() {
		// The header is inflated with no parent and added to the list before initData's
		// setAdapter; ListView before Android 4.4 rejects addHeaderView once an adapter is set.
		mListHead = LayoutInflater.from(this).inflate(
				R.layout.activity_list_head, null);
		tv_item_nickname = (TextView) mListHead
				.findViewById(R.id.tv_item_nickname);
		tv_item_topic_time = (TextView) mListHead
				.findViewById(R.id.tv_item_topic_time);
		tv_item_content = (TextView) mListHead
				.findViewById(R.id.tv_item_content);
		iv_item_link_image = (RoundedImageView) mListHead
				.findViewById(R.id.iv_item_link_image);
		tv_item_link_name = (TextView) mListHead
				.findViewById(R.id.tv_item_link_name);
		tv_item_praise = (TextView) mListHead.findViewById(R.id.tv_item_praise);
		iv_like = (ImageView) mListHead.findViewById(R.id.iv_like);
		iv_item_avatar = (CircleImageView) mListHead
				.findViewById(R.id.iv_item_avatar);
		ll_item_like = (LinearLayout) mListHead.findViewById(R.id.ll_item_like);
		ll_item_link = (LinearLayout) mListHead.findViewById(R.id.ll_item_link);
		tv_item_share = (TextView) mListHead.findViewById(R.id.tv_item_share);
		lv_comment_list.addHeaderView(mListHead);
		tv_header_comment_num = (TextView) mListHead
				.findViewById(R.id.tv_header_comment_num);
		
	}
	
	/**
	 * This requires topic to be non-null and imageLoader to be set. onCreate sets imageLoader
	 * before either path calls it: directly with a parcelable topic, or later on the async push
	 * path.
	 */
	private void initData() {
		tv_item_nickname.setText(topic.userName);
		tv_item_topic_time.setText(topic.pubTime);
		tv_item_content.setText(topic.content);
		tv_item_link_name.setText(topic.linkTitle);
		tv_item_praise.setText("赞 " + topic.likeNum);
		LogUtils.d("hasVote" + topic.hasVote);
		// The enabled flag mirrors hasVote so the icon can show the voted state; the click itself
		// is handled on ll_item_like.
		iv_like.setEnabled(topic.hasVote);
		tv_header_comment_num.setText("评论");
		// The adapter is given addComments, which handleResult appends to and refresh clears; each
		// change is followed by notifyDataSetChanged.
		commentAdapter = new CommentAdapter(this, addComments);
		lv_comment_list.setAdapter(commentAdapter);
		// Volley's ImageLoader fills each view, with BitmapUtil's listener supplying a default
		// drawable for that view.
		imageLoader.get(topic.avatarUrl,
				BitmapUtil.getImageListener(iv_item_avatar,
						R.drawable.head_portrait_login));
		imageLoader.get(topic.linkImageUrl,
				BitmapUtil.getImageListener(iv_item_link_image,
						R.drawable.ic_link));
	}
	
	private void setClickListener() {
		regist_back_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll_item_link.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (topic == null) {
					return;
				}
				Intent intent = new Intent(mContext, WebviewActivity.class);
				intent.putExtra("url", topic.linkUrl);
				MobclickAgent.onEvent(mContext, "view_article",
						topic.linkTitle);
				mContext.startActivity(intent);
				
			}
		});
		btn_comment_content.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: empty after trimming, then length over 200 on the untrimmed
				// text, then login, then topic; 201 characters with a trailing space are rejected
				// although 200 remain after trimming.
				if ("".equals(et_comment_content.getText().toString().trim())) {
					toast("评论内容不能为空");
				} else if (et_comment_content.getText().toString().length() > 200) {
					toast("评论字数最多200字");
					
				} else if (!discoveryService.isLogin()) {
					ToastUtil.showToast(DetailsActivity.this, "请先登录");
					discoveryService.startLoginActivity();
				} else if (topic != null) {
					LogUtils.d("topicId"
							+ topic.topicId
							+ "et_comment_content"
							+ et_comment_content.getText().toString().trim());
					
					// The request is posted to the main looper; the trimmed text is URL-encoded as
					// UTF-8, so a space is sent as "+" and non-ASCII characters as %XX bytes.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								String content = URLEncoder.encode(
										et_comment_content.getText().toString()
												.trim(), "utf-8");
								discoveryService.addComment(topic.topicId,
										content, new CustomResponseListener() {
											
											@Override
											public void onResponse(
													JSONObject response) {
												// Success hides the keyboard, clears the field and
												// reloads the list; any other code shows a failure
												// toast.
												handleResponse(response);
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
					
				}
				
			}
		});
		tv_item_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (topic == null) {
					return;
				}
				shareObject.setTitle(topic.linkTitle);
				shareObject.setContent(topic.content);
				shareObject.setUrl(topic.linkUrl);
				shareObject.setPicUrl(topic.linkImageUrl);
				
				// A new dialog is built on every click, and its option listeners close over this
				// one shareObject.
				shareDialog = new Dialog(mContext, R.style.avatar_dialog);
				shareDialog.setCancelable(true);
				shareDialog.setCanceledOnTouchOutside(true);
				shareDialog.setContentView(R.layout.dialog_share_select);
				
				TextView shareToWxAll = (TextView) shareDialog
						.findViewById(R.id.shareToWxAll);
				TextView shareToWxFriend = (TextView) shareDialog
						.findViewById(R.id.shareToWxFriend);
				TextView shareToQqAll = (TextView) shareDialog
						.findViewById(R.id.shareToQqAll);
				TextView shareToQqFriend = (TextView) shareDialog
						.findViewById(R.id.shareToQqFriend);
				TextView shareToSinaWb = (TextView) shareDialog
						.findViewById(R.id.shareToSinaWb);
				TextView shareToEmail = (TextView) shareDialog
						.findViewById(R.id.shareToEmail);
				TextView cancleShare = (TextView) shareDialog
						.findViewById(R.id.cancel_share);
				// Each share option builds a fresh ShareAction with the shared object and saved
				// state, then records a "share" analytics event with the link title.
				shareToWxAll.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ShareAction shareAction = new ShareAction(mContext,
								shareObject, activitySavedInstanceState);
						shareAction.shareToXwAll();
						MobclickAgent.onEvent(mContext, "share",
								topic.linkTitle);// 友盟统计
					}
				});
				shareToWxFriend.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ShareAction shareAction = new ShareAction(mContext,
								shareObject, activitySavedInstanceState);
						shareAction.shareToWxFriend();
						MobclickAgent.onEvent(mContext, "share",
								topic.linkTitle);// 友盟统计
					}
				});
				shareToQqAll.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ShareAction shareAction = new ShareAction(mContext,
								shareObject, activitySavedInstanceState);
						shareAction.shareToQqAll();
						MobclickAgent.onEvent(mContext, "share",
								topic.linkTitle);// 友盟统计
					}
				});
				shareToQqFriend.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ShareAction shareAction = new ShareAction(mContext,
								shareObject, activitySavedInstanceState);
						shareAction.shareToQqFriend();
						MobclickAgent.onEvent(mContext, "share",
								topic.linkTitle);// 友盟统计
					}
				});
				shareToSinaWb.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ShareAction shareAction = new ShareAction(mContext,
								shareObject, activitySavedInstanceState);
						shareAction.shareToSinaWb();
						MobclickAgent.onEvent(mContext, "share",
								topic.linkTitle);// 友盟统计
					}
				});
				shareToEmail.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ShareAction shareAction = new ShareAction(mContext,
								shareObject, activitySavedInstanceState);
						shareAction.shareToEmail();
						MobclickAgent.onEvent(mContext, "share",
								topic.linkTitle);
					}
				});
				cancleShare.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						shareDialog.dismiss();
					}
				});
				
				// The dialog window is sized from the display: on a 1080 by 1920 screen, width is
				// (int) 1069.2 = 1069 and height is 960, anchored to the bottom.
				WindowManager.LayoutParams p = shareDialog.getWindow()
						.getAttributes();
				WindowManager m = (WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE);
				screenWidth = m.getDefaultDisplay().getWidth();
				screenHight = m.getDefaultDisplay().getHeight();
				// 设置对话框的宽度和高度
				p.width = (int) (screenWidth * 0.99);
				p.height = (int) (screenHight * 0.5);
				shareDialog.getWindow().setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
				shareDialog.show();
				
			}
		});
		// The like request asks for the opposite of hasVote; only a 1001 reply flips local state,
		// so with likeNum 5 and hasVote false a success gives hasVote true and the text "赞 6".
		ll_item_like.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!discoveryService.isLogin()) {
					ToastUtil.showToast(DetailsActivity.this, "请先登录");
					discoveryService.startLoginActivity();
					
				} else if (topic != null) {
					discoveryService.setLike(topic.topicId, !topic.hasVote,
							new CustomResponseListener() {
								
								@Override
								public void onResponse(JSONObject response) {
									LogUtils.d(response.toString());
									try {
										int code = response.getInt("code");
										if (code == 1001) {
											topic.hasVote = !topic.hasVote;
											iv_like.setEnabled(topic.hasVote);
											topic.likeNum += topic.hasVote ? 1
													: -1;
											tv_item_praise.setText("赞 "
													+ topic.likeNum);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
								}
							});
				}
				
			}
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 从推送打开时话题是异步加载的，可能尚未就绪
		if (discoveryService.checkLogin() && topic != null) {
			long time = DateUtil.discoveryTimeStringToLong(topic.pubTime);
			// Asks for ten topics before pubTime plus one hour (3600000 ms) and copies only
			// hasVote from the match; likeNum is left as it is, and if the topic is not among the
			// ten nothing changes.
			discoveryService.getTenTopicsBefore(time + 3600000,
					new CustomResponseListener() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								int code = response.getInt("code");
								if (code == 1001) {
									JSONArray jsonArray = response
											.getJSONArray("list");
									total = response.getInt("total");
									int len = jsonArray.length();
									for (int i = 0; i < len; i++) {
										Topic aTopic = new Topic();
										aTopic.fromJson(jsonArray
												.getJSONObject(i));
										if (aTopic.topicId
												.equals(topic.topicId)) {
											topic.hasVote = aTopic.hasVote;
											iv_like.setEnabled(topic.hasVote);
											return;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
							ToastUtil.showToast(DetailsActivity.this, "加载失败");
						}
					});
		}
	}
	
	@Override
	protected void onPause() {
		// Stores the current topic, which can still be null on the push path, and marks this
		// screen as the source, before the superclass pause.
		MyApplication myApplication = (MyApplication)getApplication();
		myApplication.setTopic(topic);
		myApplication.setFromActivity(EnumActivity.DetailActivity);
		super.onPause();
	}
	
	/**
	 * 评论结果处理函数
	 */
	private void handleResponse(JSONObject response) {
		try {
			int code = response.getInt("code");
			if (code == 1001) {
				toast("评论成功");
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_comment_content.getWindowToken(),
						0);
				et_comment_content.getText().clear();
				// A full refresh replaces the list from the newest page instead of inserting the
				// new comment locally.
				lvListViewListener.onRefresh();
				topic.commentNum++;
				
			} else {
				toast("评论失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 列表获取数据后的处理函数
	 * 
	 * @param response
	 */
	private void handleResult(JSONObject response) {
		try {
			int code = response.getInt("code");
			if (code == 1001) {
				LogUtils.d("评论列表List:" + response.getJSONArray("list"));
				JSONArray jsonArray = response.getJSONArray("list");
				total = response.getInt("total");
				
				comments = new ArrayList<Comment>();
				for (int i = 0; i < jsonArray.length(); i++) {
					Comment comment = new Comment();
					comment.fromJson(jsonArray.getJSONObject(i));
					comments.add(comment);
				}
				
				// An empty list makes getJSONObject(-1) throw; the catch swallows it, so nothing
				// is appended and earliestTime keeps its old value.
				earliestTime = jsonArray.getJSONObject(jsonArray.length() - 1)
						.getLong("comment_time");
				addComments.addAll(comments);
			} else {
				toast("评论列表获取失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 停止加载
	 */
	private void onLoad() {
		lv_comment_list.stopRefresh();
		lv_comment_list.stopLoadMore();
		lv_comment_list.setRefreshTime(DateUtil
				.toDiscoveryTimeString(System.currentTimeMillis()));
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.topic_details;
	}
	
	@Override
	public void onResponse(BaseResponse baseResp) {
		// The codes 0, 1 and 2 are the Weibo SDK's success, cancel and failure results, each shown
		// as a long toast; any other code shows nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this,
					"分享失败" + "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	/**
	 * The Weibo client returns to this activity with a new intent, and handleWeiboResponse reads
	 * the result from it and calls onResponse.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 处理微博客户端返回的分享结果
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}
}
