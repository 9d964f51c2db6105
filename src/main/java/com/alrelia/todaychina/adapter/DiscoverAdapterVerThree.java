/*
 * Feeds a RecyclerView a single list that interleaves subscription updates and topic articles by
 * time, or shows subscriptions only when showAll is false. The indexes array maps each row
 * position to a combined index. Values below subSize point into subscriptions, and the rest point
 * into topics offset by subSize. onBindViewHolder, onClick and update all decode positions through
 * this array. Topic images are fetched on a thread pool, scaled to screen width, kept in an
 * 8-entry cache and posted back to the UI thread only if the holder still shows the same row.
 */
package com.alrelia.todaychina.adapter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.activity.CommentActivity;
import com.alrelia.todaychina.model.Subscription;
import com.alrelia.todaychina.model.Topic;
import com.alrelia.todaychina.util.BitmapUtil;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.util.ToastUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DiscoverAdapterVerThree extends RecyclerView.Adapter<DiscoverAdapterVerThree.ViewHolder> implements	View.OnClickListener {
	/**
	 * Codes passed to update(); each change is applied to the row at activeIndex.
	 */
	public final static int	DELETE_SUBSCRIPTION = 1;
	public final static int	COMMENT_NUM_CHANGED = 2;
	public final static int	READ_NUM_CHANGED = 3;
	public final static int	TOPIC_CHANGED = 4;

	Context	mContext;
	LayoutInflater inflater;
	/**
	 * The row position of the last row clicked or whose comment area was tapped. update assumes it
	 * still names the same item.
	 */
	public int activeIndex;
	/**
	 * Maps row position to combined index. updateIndexes rebuilds it whenever the lists or showAll
	 * change.
	 */
	int[] indexes;
	/**
	 * Row count returned by getItemCount; updateIndexes sets it to the length of indexes.
	 */
	int size = 0;
	private List<Topic> topics = new ArrayList<Topic>();
	private List<Subscription> subscriptions = new ArrayList<Subscription>();
	boolean showAll = true;
	ImageLoader imageLoader;
	int screenWidth;
	/**
	 * Built with access order (true), so iteration runs from least to most recently used image, and
	 * only the 8 most recently used are kept. It is wrapped because pool threads write to it while
	 * the UI thread reads it.
	 */
	Map<String,Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > 8;
		}
	});
	/**
	 * Runs 4 core threads and up to 8 in all, with a 30-task queue. When threads and queue are
	 * both full, the handler set in the constructor drops the task, so that bind fetches no image.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 8, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(30));
	/**
	 * Bound to the looper of the thread that builds the adapter. Download results are posted
	 * through it so that views are only touched there.
	 */
	Handler handler = new Handler();
	MyApplication myApplication;
	NotificationManager notificationManager;
	DiscoveryServiceImpl discoveryService;
	
	public void setDiscoveryService(DiscoveryServiceImpl discoveryService) {
		this.discoveryService = discoveryService;
	}

	public DiscoverAdapterVerThree(Context context) {
		mContext = context;
		discoveryService = DiscoveryServiceImpl.getInstance();
		inflater = LayoutInflater.from(mContext);
		imageLoader = ((MyApplication)mContext.getApplicationContext()).getImageLoader();
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				executor.remove(r);
			}
		});
		// Idle threads end after 10 s, so a dropped adapter leaves none behind.
		executor.allowCoreThreadTimeOut(true);
		myApplication = MyApplication.getInstance();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Target width for downloaded bitmaps and for the image view that shows them.
		screenWidth = wm.getDefaultDisplay().getWidth();
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Each case catches every exception, so a stale activeIndex or an obj of the wrong type leaves
	 * the list unchanged instead of throwing.
	 */
	public void update(int type,Object obj) {
		switch (type) {
		case DELETE_SUBSCRIPTION:
			try {
				// Subscriptions hold combined indexes 0..subSize-1, so indexes[activeIndex] is the
				// list position itself. subSize must drop by one before the rebuild so that every
				// topic offset shifts back.
				subscriptions.remove(indexes[activeIndex]);
				subSize--;
				updateIndexes();
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case COMMENT_NUM_CHANGED:
			try {
				Topic up = (Topic) obj;
				// Topic combined indexes start at subSize. For example, with 3 subscriptions,
				// combined index 5 is topics.get(2).
				Topic topic = topics.get(indexes[activeIndex] - subSize);
				topic.commentNum = up.commentNum;
				notifyItemChanged(activeIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case READ_NUM_CHANGED:
			try {
				Subscription up = (Subscription) obj;
				Subscription subscription = subscriptions.get(indexes[activeIndex]);
				subscription.notReadNum = up.notReadNum;
				notifyItemChanged(activeIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case TOPIC_CHANGED:
			try {
				Topic topic = (Topic) obj;
				Topic exist = topics.get(indexes[activeIndex] - subSize);
				// Counts are copied only when obj is the same topic, so an activeIndex that now
				// points at another row changes nothing.
				if(topic != null && topic.topicId.equals(exist.topicId)){
					exist.commentNum = topic.commentNum;
					exist.likeNum = topic.likeNum;
					exist.hasVote = topic.hasVote;
					notifyItemChanged(activeIndex);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Appends and rebuilds indexes but makes no notify call, so the caller has to refresh the
	 * view.
	 */
	public void addTopics(List<Topic> topics) {
		this.topics.addAll(topics);
		updateIndexes();
	}

	public void addSubscriptions(List<Subscription> subscriptions) {
		// Replaces the list rather than appending to it, and resets subSize, because every topic
		// index is offset by it.
		this.subscriptions.clear();
		this.subscriptions.addAll(subscriptions);
		subSize = subscriptions.size();
		updateIndexes();
	}
	
	int subSize;
	// 按时间合并订阅和文章的显示顺序，订阅在前占用 0..subSize-1 的下标
	private void updateIndexes(){
		// A two-pointer merge that assumes both lists are newest first. A subscription goes next
		// when its updateTime is later than the current topic's releaseTime, or once the topics
		// are used up; ties go to the topic. Example: subscription times 9 and 4 with topic times
		// 7 and 5 give indexes [0, 2, 3, 1].
		if(showAll){
			int its = 0, subs = 0;
			int itsSize = topics.size(); 
			size = subSize + itsSize;
			indexes = new int[size];
			for (int i = 0; i < size; i++) {
				if(its == itsSize || (subs < subSize && subscriptions.get(subs).updateTime > topics.get(its).releaseTime)){
					indexes[i] = subs;
					subs++;
					continue;
				} 
				indexes[i] = subSize + its;
				its++;
			}
		} else {
			// Without showAll, only subscriptions are listed, in their own order.
			size = subSize;
			indexes = new int[subSize];
			for (int i = 0; i < size; i++) {
				indexes[i] = i;
			}
		}
	}
	
	@Override
	public int getItemCount() {
		return size;
	}
  
	public int getSubSize() {
		return subSize;
	}
	
	@Override  
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		int index = indexes[position];
		// Recorded so that async callbacks can tell whether this holder has been rebound to
		// another row since. The tag lets onClick find the row position.
		viewHolder.index = position;
		viewHolder.itemView.setTag(position);
        if (index >= subSize) {
			final Topic topic = topics.get(index - subSize);
			// The marker shows while the app still holds a push key for this item; onClick removes
			// the key.
			if(myApplication.containPushKey(topic.topicId))
				viewHolder.article_isread.setVisibility(View.VISIBLE);
			else
				viewHolder.article_isread.setVisibility(View.GONE);
			viewHolder.tv_item_content.setVisibility(View.VISIBLE);
			viewHolder.ll_item_number_essay.setVisibility(View.VISIBLE);
			viewHolder.ll_item_unread.setVisibility(View.GONE);
			viewHolder.tv_item_type.setText("实时地球文章   ");
			viewHolder.tv_item_update_time.setText(topic.pubTime);
			viewHolder.iv_item_title.setText(topic.linkTitle);
			// Counts of 99 or more show as "99+".
			if(topic.likeNum < 99) {
				viewHolder.tv_item_like.setText(topic.likeNum + " 赞");
			} else {
				viewHolder.tv_item_like.setText("99+ 赞");
			}
			if(topic.commentNum < 99) {
				viewHolder.tv_item_comment.setText(topic.commentNum + " 评论");
			} else {
				viewHolder.tv_item_comment.setText("99+ 评论");
			}
			viewHolder.iv_item_like.setEnabled(topic.hasVote);
			String result = topic.content;
			viewHolder.tv_item_content.setText(result);
            //判断TextView的文本内容是否大于两行
            Layout layout = viewHolder.tv_item_content.getLayout();
            if (viewHolder.tv_item_content.getLineCount() > 2) {
                int start = layout.getLineStart(0);//第一行起点
                int end = layout.getLineEnd(1);//第二行末尾
                // Keeps the text of the first two layout lines, drops its last two characters and
                // appends "...".
                result = topic.content.substring(start, (end - 2)) + "...";
                viewHolder.tv_item_content.setText(result);
            }

			// A cache hit shows the image at once. A miss hides the image view and starts a
			// download, so the row stays without an image until the posted result arrives.
			Bitmap bitmap = cache.get(topic.linkImageUrl);
			if(bitmap == null){
				viewHolder.iv_item_image.setVisibility(View.GONE);
				// An empty URL means the topic has no image, so nothing is fetched.
				if(!"".equals(topic.linkImageUrl)){
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								URL url = new URL(topic.linkImageUrl);
								URLConnection urlConnection = url.openConnection();
								// 3600 ms connect timeout; no read timeout is set.
								urlConnection.setConnectTimeout(3600);
								InputStream inputStream = urlConnection.getInputStream();
								Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
								inputStream.close();
								if(bitmap != null){
									// Wider images are scaled to screen width while keeping their
									// ratio. On a 1080 px screen, a 2160x1440 bitmap gives times
									// 2.0 and becomes 1080x720.
									if(bitmap.getWidth() > screenWidth){
										double times = (double)bitmap.getWidth()/screenWidth;
										bitmap = BitmapUtil.zoomImage(bitmap,screenWidth, bitmap.getHeight()/times);
									}
									final Bitmap bitmap1 = bitmap;
									// Written from a pool thread, which is why the map is
									// synchronized.
									cache.put(topic.linkImageUrl,bitmap1);
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Applied only if this holder still shows the same row
											// and that row is still a topic. Otherwise the bitmap
											// waits in the cache for the next bind.
											if(viewHolder.index == position  && position < indexes.length && indexes[position] >= subSize){
												viewHolder.iv_item_image.setVisibility(View.VISIBLE);
												viewHolder.iv_item_image.setImageBitmap(bitmap1);
												ViewGroup.LayoutParams layoutParams = viewHolder.iv_item_image.getLayoutParams();
												layoutParams.width = screenWidth;
												layoutParams.height = screenWidth * bitmap1.getHeight() / bitmap1.getWidth();
												viewHolder.iv_item_image.setLayoutParams(layoutParams);
											}
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}else {
				viewHolder.iv_item_image.setVisibility(View.VISIBLE);
				viewHolder.iv_item_image.setImageBitmap(bitmap);
				ViewGroup.LayoutParams layoutParams = viewHolder.iv_item_image.getLayoutParams();
				layoutParams.width = screenWidth;
				// Full screen width with the bitmap's aspect ratio; a 1080x720 bitmap on a 1080 px
				// screen gets a height of 720.
				layoutParams.height = screenWidth * bitmap.getHeight() / bitmap.getWidth();
				viewHolder.iv_item_image.setLayoutParams(layoutParams);
			}


			// Sets the same text again, either the full content or the two-line cut.
			viewHolder.tv_item_content.setText(result);
			viewHolder.ll_item_comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the row so that a later update call can find this topic.
					activeIndex = position;
					Intent intent = new Intent(mContext,CommentActivity.class);
					intent.putExtra("topic",topic);
					mContext.startActivity(intent);
				}
			});

			viewHolder.ll_item_like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!discoveryService.isLogin()) {
						ToastUtil.showToast(mContext, "请先登录");
						discoveryService.startLoginActivity();
					} else {
						discoveryService.setLike(topic.topicId, !topic.hasVote, new CustomResponseListener() {
							@Override
							public void onResponse(JSONObject response) {
								LogUtils.d(response.toString());
								try {
									// Only code 1001 changes anything. The vote flag and count
									// flip on the shared Topic object, so a later bind shows them
									// even if this holder has been reused.
									if (response.getInt("code") == 1001) {
										topic.hasVote = !topic.hasVote;
										topic.likeNum += topic.hasVote ? 1 : -1;
										// The holder may show another row by now.
										if (viewHolder.index != position) return;
										viewHolder.iv_item_like.setEnabled(topic.hasVote);
										if(topic.likeNum < 99) {
											viewHolder.tv_item_like.setText(topic.likeNum + " 赞");
										} else {
											viewHolder.tv_item_like.setText("99+ 赞");
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});
        } else {
			Subscription subscription = subscriptions.get(index);
			if(myApplication.containPushKey(subscription.id))
				viewHolder.article_isread.setVisibility(View.VISIBLE );
			else
				viewHolder.article_isread.setVisibility(View.GONE );
			viewHolder.iv_item_image.setVisibility(View.GONE);
			viewHolder.tv_item_content.setVisibility(View.GONE);
			viewHolder.ll_item_number_essay.setVisibility(View.GONE);
			viewHolder.ll_item_unread.setVisibility(View.VISIBLE);
			viewHolder.tv_item_type.setText("订阅影像更新   ");
			viewHolder.tv_item_update_time.setText(DateUtil.toDiscoveryTimeString(subscription.updateTime));
			viewHolder.iv_item_title.setText(subscription.name);

			// Above 99 shows "99+". Zero shows a disabled "0".
			if(subscription.notReadNum > 99){
				viewHolder.unread_num.setEnabled(true);
				viewHolder.unread_num.setText("99+");
			}else if (subscription.notReadNum == 0){
				viewHolder.unread_num.setEnabled(false);
				viewHolder.unread_num.setText("0");
			}else{
				viewHolder.unread_num.setEnabled(true);
				viewHolder.unread_num.setText(String.valueOf(subscription.notReadNum));
			}
		}
	}

	public static interface OnRecyclerViewItemClickListener {
		void onItemClick(View view, Object data);
	}

	private OnRecyclerViewItemClickListener mOnItemClickListener = null;

	public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mOnItemClickListener != null) {
			// The tag was set in onBindViewHolder to the row position.
			activeIndex = (Integer)v.getTag();
			int index = indexes[activeIndex];
			if (index < subSize) {
				Subscription subscription = subscriptions.get(index);
				// When a push key was removed, the row is redrawn without its marker and any
				// notification recorded for the item is cancelled.
				if(myApplication.removePushKey(subscription.id)) {
					notifyItemChanged(activeIndex);
					Integer notifyId = myApplication.getNotificationId(subscription.id);
					if (notifyId != null) {
						notificationManager.cancel(notifyId);
					}
				}
				mOnItemClickListener.onItemClick(v, subscription);
			} else {
				Topic topic = topics.get(index - subSize);
				if(myApplication.removePushKey(topic.topicId)) {
					notifyItemChanged(activeIndex);
					Integer notifyId = myApplication.getNotificationId(topic.topicId);
					if (notifyId != null)
						notificationManager.cancel(notifyId);
				}
				mOnItemClickListener.onItemClick(v, topic);
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = inflater.inflate(R.layout.item_discover_new, viewGroup, false);
		// The adapter itself is the row click listener; onClick finds the item through the view's
		// tag.
		view.setOnClickListener(this);
		return new ViewHolder(view);
	}

	/**
	 * Rebuilds indexes but makes no notify call.
	 */
	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
		updateIndexes();
	}

	/**
	 * The row count drops to 0 at once; indexes is rebuilt by the next add call.
	 */
	public void clear() {
		topics.clear();
		subscriptions.clear();
		subSize = 0;
		size = 0;
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView	tv_item_type;
		public TextView	tv_item_update_time;
		public TextView	article_isread;
		public TextView	iv_item_title;
		public TextView	tv_item_content;
		public TextView tv_item_like;
		public TextView tv_item_comment;
		public ImageView iv_item_image;
		public ImageView iv_item_like;
		public LinearLayout ll_item_number_essay;
		public LinearLayout ll_item_like;
		public LinearLayout ll_item_comment;
		public LinearLayout ll_item_unread;
		public TextView unread_num;
		public View	itemView;
		/**
		 * The row position last bound to this holder, compared by the image and like callbacks.
		 */
		int index;
		
		public ViewHolder(View view) {
			super(view);
			itemView = view;
			tv_item_type = (TextView) view.findViewById(R.id.tv_item_type);
			tv_item_update_time  = (TextView) view.findViewById(R.id.tv_item_update_time);
			article_isread  = (TextView) view.findViewById(R.id.article_isread);
			iv_item_title = (TextView) view.findViewById(R.id.iv_item_title);
			tv_item_content = (TextView) view.findViewById(R.id.tv_item_content);
			tv_item_like = (TextView) view.findViewById(R.id.tv_item_like);
			tv_item_comment = (TextView) view.findViewById(R.id.tv_item_comment);
			unread_num = (TextView) view.findViewById(R.id.unread_num);
			iv_item_image = (ImageView) view.findViewById(R.id.iv_item_image);
			iv_item_like = (ImageView) view.findViewById(R.id.iv_item_like);
			ll_item_number_essay = (LinearLayout) view.findViewById(R.id.ll_item_number_essay);
			ll_item_like = (LinearLayout) view.findViewById(R.id.ll_item_like);
			ll_item_comment = (LinearLayout) view.findViewById(R.id.ll_item_comment);
			ll_item_unread = (LinearLayout) view.findViewById(R.id.ll_item_unread);
		}
	}
}
