/*
 * Feeds a RecyclerView of topic rows and handles every action a row offers. Link images are
 * downloaded on a small thread pool into an 8-entry memory cache, then applied through the handler
 * only if the holder still shows the same position. Like clicks go through the discovery service,
 * which must be set before any like is tapped. Link and comment clicks open other screens and
 * record activeIndex so that update() can refresh that row later with fresh counts. Share clicks
 * open a bottom dialog that writes the shown link image to external storage, and cancelling the
 * dialog writes the launcher icon over it.
 */
package com.alrelia.todaychina.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.alrelia.todaychina.action.ShareAction;
import com.alrelia.todaychina.activity.DetailsActivity;
import com.alrelia.todaychina.activity.WebviewActivity;
import com.alrelia.todaychina.model.Share;
import com.alrelia.todaychina.model.Topic;
import com.alrelia.todaychina.util.BitmapUtil;
import com.alrelia.todaychina.view.CircleImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NewDiscoverAdapter extends RecyclerView.Adapter<NewDiscoverAdapter.ViewHolder> implements View.OnClickListener {

	Context mContext;

	/**
	 * Backing list, shared by reference with the caller; clear() and addAll() change it in place
	 * and send the matching notifications.
	 */
	List<Topic> data;
	LayoutInflater inflater;
	
	ImageLoader imageLoader;
	Bundle activitySavedInstanceState;
	
    /**
     * Access-ordered LinkedHashMap, so iteration runs from least to most recently read, and only
     * the 8 most recently read are kept. The map is wrapped in a synchronized map because worker
     * threads put into it while the main thread reads it.
     */
    Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 8;
        }
    });
    /**
     * Runs up to 4 threads and grows to 8 only once the 30-slot queue is full. Idle threads exit
     * after 10 seconds (core ones too, see the constructor).
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 8, 10L, TimeUnit.SECONDS,  new ArrayBlockingQueue(30));
    /**
     * Bound to the looper of the thread that builds the adapter, so download results are applied
     * to views on that thread.
     */
    Handler handler = new Handler();
    
    /**
     * Position of the row whose link or comment area was last tapped; update() refreshes this row.
     */
    public int activeIndex;
    
    DiscoveryServiceImpl discoveryService;
    
    public void setDiscoveryService(DiscoveryServiceImpl discoveryService) {
		this.discoveryService = discoveryService;
	}

	/**
	 * Copies the comment count, vote flag and like count from the returned topic into the row at
	 * activeIndex, then rebinds only that row. On an empty list it does nothing, so get() cannot
	 * be called on an empty list.
	 */
	public void update(Topic topic) {
		if (data.size() == 0) {
			return;
		}

		Topic local = data.get(activeIndex);
		local.commentNum = topic.commentNum;
		local.hasVote = topic.hasVote;
		local.likeNum = topic.likeNum;
		notifyItemChanged(activeIndex);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public View itemView;
		/**
		 * Position this holder was last bound to; async callbacks compare it to their captured
		 * position to tell if the holder now shows another row.
		 */
		int index;
		public CircleImageView iv_item_avatar;
		public ImageView iv_item_link_image;
		public ImageView iv_like;
		public TextView tv_item_nickname;
		public TextView tv_item_topic_time;
		public TextView tv_item_content;
		public TextView tv_item_link_name;
		public TextView tv_item_share;
		public TextView tv_item_comment;
		public TextView tv_item_praise;
		
		public LinearLayout ll_item_like;
		public LinearLayout ll_item_link;
		public LinearLayout ll_item_comment;
		public LinearLayout ll_item_share;
		
		public ViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			iv_item_avatar = (CircleImageView)itemView.findViewById(R.id.iv_item_avatar);
			iv_item_link_image = (ImageView)itemView.findViewById(R.id.iv_item_link_image);
			iv_like = (ImageView)itemView.findViewById(R.id.iv_like);
			tv_item_nickname = (TextView)itemView.findViewById(R.id.tv_item_nickname);
			tv_item_topic_time = (TextView)itemView.findViewById(R.id.tv_item_topic_time);
			tv_item_content = (TextView)itemView.findViewById(R.id.tv_item_content);
			tv_item_link_name = (TextView)itemView.findViewById(R.id.tv_item_link_name);
			tv_item_share = (TextView)itemView.findViewById(R.id.tv_item_share);
			tv_item_comment = (TextView)itemView.findViewById(R.id.tv_item_comment);
			tv_item_praise = (TextView)itemView.findViewById(R.id.tv_item_praise);
			
			ll_item_like = (LinearLayout)itemView.findViewById(R.id.ll_item_like);
			ll_item_link = (LinearLayout)itemView.findViewById(R.id.ll_item_link);
			ll_item_comment = (LinearLayout)itemView.findViewById(R.id.ll_item_comment);
			ll_item_share = (LinearLayout)itemView.findViewById(R.id.ll_item_share);
		}
	}
	
	public NewDiscoverAdapter(Context context, Bundle savedInstanceState, List<Topic> data) {
		
		this.mContext = context;
		this.data = data;
		this.inflater = LayoutInflater.from(context);
		this.activitySavedInstanceState = savedInstanceState;
		imageLoader = ((MyApplication)mContext.getApplicationContext()).getImageLoader();
		
		// A download the pool cannot take (8 threads busy and 30 queued) is dropped without
		// running and without throwing, so that row stays without an image until it is bound
		// again.
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                    executor.remove(runnable);
                }
            }); 
		// Lets even the 4 core threads exit after 10 idle seconds, so the pool holds no threads
		// while nothing is loading.
		executor.allowCoreThreadTimeOut(true);
	}
	
	Share shareObject;
	Dialog shareDialog;
	public int screenWidth;
	/**
	 * Both screen sizes are read again each time the share dialog opens.
	 */
	public int screenHight;
	
	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		
		// The topic is captured as final so every click listener below edits the same object the
		// list holds; later rebinds then show the changed values.
		final Topic topic = data.get(position);
		viewHolder.itemView.setTag(topic);
		
		viewHolder.tv_item_content.setText(topic.content);
		viewHolder.tv_item_link_name.setText(topic.linkTitle);
		viewHolder.tv_item_topic_time.setText(topic.pubTime);
		
		viewHolder.tv_item_nickname.setText(topic.userName);
		viewHolder.tv_item_praise.setText("赞 " + topic.likeNum);
		viewHolder.tv_item_comment.setText("评论 " + topic.commentNum);
		// The icon's enabled state shows whether the user has liked the topic.
		viewHolder.iv_like.setEnabled(topic.hasVote);
		
		imageLoader.get(topic.avatarUrl, BitmapUtil.getImageListener(viewHolder.iv_item_avatar, R.drawable.head_portrait_login));
		
		//fetch from memory
		Bitmap bitmap = cache.get(topic.linkImageUrl);
		// On a cache miss the image view is hidden at once, so a recycled holder never shows the
		// previous row's picture while the new one loads.
		if (bitmap == null) {
			viewHolder.iv_item_link_image.setVisibility(View.GONE);
			// An empty URL means the topic has no link image, so the row keeps the image hidden
			// and nothing is downloaded.
			if(!"".equals(topic.linkImageUrl)){
				executor.execute(new Runnable() {
	                @Override
	                public void run() {
	                    try {
	                        URL url = new URL(topic.linkImageUrl);
	                        URLConnection conn = url.openConnection();
	                        // setConnectTimeout takes milliseconds, so 60 * 60 gives a 3600 ms
	                        // connect timeout.
	                        conn.setConnectTimeout(60 * 60);
	                        InputStream is = conn.getInputStream();
	                        final Bitmap bitmap = BitmapFactory.decodeStream(is);
	                        is.close();
	                        // The decoded bitmap is cached before it is posted, so a later bind of
	                        // the same URL takes the memory path even if this holder has moved on.
	                        // If decoding yields null, the entry reads back as a miss and the
	                        // image is downloaded again.
	                        cache.put(topic.linkImageUrl, bitmap);
	                        handler.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                // The image is applied only if the holder still shows this
	                                // position; otherwise it stays only in the cache.
	                                if(viewHolder.index == position) {
	                                	viewHolder.iv_item_link_image.setVisibility(View.VISIBLE);
	                                	viewHolder.iv_item_link_image.setImageBitmap(bitmap);
	                                }
	                            }
	                        });
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            });
			}
		} else {
			viewHolder.iv_item_link_image.setVisibility(View.VISIBLE);
			viewHolder.iv_item_link_image.setImageBitmap(bitmap);
		}
		
		// Set after the cache check and before any callback can run on the handler thread, so
		// posted results compare against the latest binding.
		viewHolder.index = position;
		
		viewHolder.ll_item_like.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Asks for the opposite of the current vote, so a single button both likes and
					// unlikes.
					discoveryService.setLike(topic.topicId, !topic.hasVote, new CustomResponseListener() {
						public void onResponse(JSONObject jsonObj) {
							LogUtils.d(jsonObj.toString());
							try {
								int code = jsonObj.getInt("code");
								// Only code 1001 changes local state. For example, an unliked
								// topic with 5 likes becomes liked with 6. The topic changes even
								// when the holder has moved on, so the next bind shows the new
								// count.
								if (code == 1001 ) {
									topic.hasVote = !topic.hasVote;
									topic.likeNum += topic.hasVote ? 1 : -1;
									// The holder may show another row by now.
									if (viewHolder.index != position) return;
									viewHolder.iv_like.setEnabled(topic.hasVote);
									viewHolder.tv_item_praise.setText("赞 " + topic.likeNum);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			});

		viewHolder.tv_item_link_name.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, WebviewActivity.class);
					intent.putExtra("url", topic.linkUrl);
					// Recorded so update() can refresh this row when the web view returns new
					// counts.
					activeIndex = position;
					MobclickAgent.onEvent(mContext, "view_article", topic.linkTitle);
					mContext.startActivity(intent);
				}
			});

		viewHolder.ll_item_comment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DetailsActivity.class);
					intent.putExtra("topic", topic);
					mContext.startActivity(intent);
					// Same purpose as in the link listener: marks the row that update() should
					// refresh after the detail screen.
					activeIndex = position;
				}
			});
		
		viewHolder.ll_item_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Kept in a field so each share button below builds its ShareAction from the share
				// of the most recently tapped row.
				shareObject = new Share();
				shareObject.setTitle(topic.linkTitle);
				shareObject.setContent(topic.content);
				shareObject.setUrl(topic.linkUrl);
				shareObject.setPicUrl(topic.linkImageUrl);

				
				shareDialog = new Dialog(mContext, R.style.avatar_dialog);
				shareDialog.setCancelable(true);
				shareDialog.setCanceledOnTouchOutside(true);
				// Back, touching outside and the cancel button all end up here, and each one
				// writes the launcher icon over the saved share image.
				shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
					returnDisPic();
					}
				});
				shareDialog.setContentView(R.layout.dialog_share_select);
				
				// The picture is saved only when the link image view has a drawable; otherwise the
				// file keeps whatever was written last.
				if(viewHolder.iv_item_link_image.getDrawable() != null){
					Drawable disPicture = viewHolder.iv_item_link_image.getDrawable();
					Bitmap disBitmap = drawableToBitmap(disPicture);
					saveDiscoverPic(disBitmap);
				}
				
				//find views of dialog
				TextView shareToWxAll = (TextView)shareDialog.findViewById(R.id.shareToWxAll);
				TextView shareToWxFriend = (TextView)shareDialog.findViewById(R.id.shareToWxFriend);
				TextView shareToQqAll = (TextView)shareDialog.findViewById(R.id.shareToQqAll);
				TextView shareToQqFriend = (TextView)shareDialog.findViewById(R.id.shareToQqFriend);
				TextView shareToSinaWb = (TextView)shareDialog.findViewById(R.id.shareToSinaWb);
				TextView shareToEmail = (TextView)shareDialog.findViewById(R.id.shareToEmail);
				TextView cancleShare = (TextView)shareDialog.findViewById(R.id.cancel_share);
				
				shareToWxAll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new ShareAction(mContext, shareObject, activitySavedInstanceState)
						.shareToXwAll();
						MobclickAgent.onEvent(mContext, "share", topic.linkTitle);
					}
				});
				
				shareToWxFriend.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new ShareAction(mContext, shareObject, activitySavedInstanceState)
						.shareToWxFriend();
						MobclickAgent.onEvent(mContext, "share", topic.linkTitle);
					}
				});
				
				shareToQqAll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new ShareAction(mContext, shareObject, activitySavedInstanceState)
						.shareToQqAll();
						MobclickAgent.onEvent(mContext, "share", topic.linkTitle);
					}
				});
				
				shareToQqFriend.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new ShareAction(mContext, shareObject, activitySavedInstanceState)
						.shareToQqFriend();
						MobclickAgent.onEvent(mContext, "share", topic.linkTitle);
					}
				});
				shareToSinaWb.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new ShareAction(mContext, shareObject, activitySavedInstanceState)
						.shareToSinaWb();
						MobclickAgent.onEvent(mContext, "share", topic.linkTitle);
					}
				});
				shareToEmail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new ShareAction(mContext, shareObject, activitySavedInstanceState)
						.shareToEmail();
						MobclickAgent.onEvent(mContext, "share", topic.linkTitle);
					}
				});
				//取消
				cancleShare.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						shareDialog.cancel();
					}
				});
				
				android.view.WindowManager.LayoutParams p = shareDialog.getWindow().getAttributes();
				WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				screenWidth = display.getWidth();
				screenHight = display.getHeight();
				// The window attributes are set to 99% of the screen width and half its height. On
				// a 1080x1920 display that is 1069 by 960, placed at the bottom.
				p.width = (int) (screenWidth * 0.99);
				p.height = (int) (screenHight * 0.5);
				shareDialog.getWindow().setGravity(Gravity.BOTTOM);

				shareDialog.show();
			}
		});
	}

	/**
	 * 鼠标点击后的事件监听
	 */
	public interface OnRecyclerViewItemClickListener {
		void onItemClick(View view, Topic data);
	}
	/**
	 * Stays null until a listener is set, and while it is null row clicks are ignored.
	 */
	private OnRecyclerViewItemClickListener mOnItemClickListener = null;
	public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}
	@Override
	public void onClick(View v) {

		if (mOnItemClickListener != null) {
			//注意这里使用getTag方法获取数据
			mOnItemClickListener.onItemClick(v,(Topic) v.getTag());
		}
	}
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		// attachToRoot is false because RecyclerView attaches the row itself; the parent is still
		// passed so the row's layout params are kept.
		View view = inflater.inflate(R.layout.item_topic_new, viewGroup, false);
		view.setOnClickListener(this);
		return new ViewHolder(view);
	}

	@Override
	public int getItemCount() {

		return data.size();
	}

	/**
	 * The size is read before clearing so the removal notice covers every old row. For example, 12
	 * rows give removal of positions 0 to 11.
	 */
	public void clear() {
		int size = data.size();
		data.clear();
		notifyItemRangeRemoved(0, size);
	}

	/**
	 * New topics are appended after the current last row. For example, 10 existing plus 5 new are
	 * announced as an insert at positions 10 to 14.
	 */
	public void addAll(List<Topic> topics) {
		int positionStart = data.size();
		data.addAll(positionStart, topics);
		notifyItemRangeInserted(positionStart, topics.size());
	}
	
	/**
	 * Renders the drawable into a new bitmap of its intrinsic size.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {  
		int w = drawable.getIntrinsicWidth();  
		int h = drawable.getIntrinsicHeight();  
		  
		// A drawable that is not opaque gets ARGB_8888 to keep alpha; an opaque one gets the
		// smaller RGB_565 with no alpha.
		Bitmap bitmap = Bitmap.createBitmap(w, h,  
		                              drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888  
		                                                                        : Config.RGB_565);  
		Canvas canvas = new Canvas(bitmap);  
		// Bounds are set to the full bitmap size so the drawable fills the canvas rather than
		// drawing at whatever bounds it had before.
		drawable.setBounds(0, 0, w, h);  
		drawable.draw(canvas);
		
		return bitmap;  
	} 
	
	/**
	 * Writes the bitmap as a quality-100 JPEG to a fixed file under external storage, replacing
	 * its contents each time.
	 */
	private void saveDiscoverPic(Bitmap bitmap) {
        File path = new File(Environment.getExternalStorageDirectory().getPath()+"/discover");
        if (!path.exists()) {
            // mkdir creates only the last folder, which works because the external storage root
            // already exists.
            path.mkdir();

        }

        File f = new File(Environment.getExternalStorageDirectory().getPath()+"/discover.jpeg".trim());
        String strFileName = f.getName();
        // With the name "discover.jpeg", mName is "discover" and sName is ".jpeg", so the full
        // path becomes <external>/discover/discover.jpeg.
        String mName = strFileName.substring(0, strFileName.lastIndexOf("."));
        String sName = strFileName.substring(strFileName.lastIndexOf("."));
        String fullFilePath = Environment.getExternalStorageDirectory().getPath()+"/discover/"+ mName + sName;
        
        File file = new File(fullFilePath);
        try {
            // createNewFile returns false when the file already exists; FileOutputStream then
            // truncates it, so the old picture is replaced either way.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Writes the launcher icon to the same discover/discover.jpeg path that saveDiscoverPic uses,
	 * replacing the saved link image after a cancelled share.
	 */
	private void returnDisPic() {

		Bitmap dicoverBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

        File path = new File(Environment.getExternalStorageDirectory()
                .getPath()+"/discover");
        if (!path.exists()) {
            path.mkdir();
        }

        File f = new File(Environment.getExternalStorageDirectory()
                .getPath()+"/discover.jpeg".trim());
        
        String strFileName = f.getName();
        String mName = strFileName.substring(0,
                strFileName.lastIndexOf("."));
        String sName = strFileName.substring(strFileName.lastIndexOf("."));

        String fullFilePath = Environment.getExternalStorageDirectory()
                .getPath()+"/discover/"+
                mName + sName;
        File file = new File(fullFilePath);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            dicoverBmp.compress(CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
}
