/*
 * Feeds a list of comments from a List that callers own and change. getView inflates item_details
 * only when no recycled row is given and caches its four views in a ViewHolder tag. It then fills
 * the nickname, time and text from the Comment at that position. Avatars load through the
 * application's shared ImageLoader, and head_portrait_login stands in while loading, on failure,
 * or when the URL is null or empty.
 */
package com.alrelia.todaychina.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.model.Comment;
import com.alrelia.todaychina.util.BitmapUtil;
import com.alrelia.todaychina.view.CircleImageView;

import java.util.List;

/**
 * 评论列表：头像、昵称、评论时间和内容。列表由调用者持有，改变后调用 notifyDataSetChanged。
 */
public class CommentAdapter extends BaseAdapter {

	Context mContext;
	List<Comment> data;
	LayoutInflater inflater;
	ImageLoader imageLoader;

	public CommentAdapter(Context context, List<Comment> data) {
		this.mContext = context;
		this.data = data;
		this.inflater = LayoutInflater.from(context);
		// The cast requires the context's application to be MyApplication; otherwise it throws a
		// ClassCastException at construction.
		this.imageLoader = ((MyApplication) context.getApplicationContext())
				.getImageLoader();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it changes whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment comment = data.get(position);
		ViewHolder holder;
		// A null convertView means there is no row to reuse. A reused row gets its holder back
		// from the tag, so findViewById runs only once per inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_details, null);
			holder.iv_comment_item_avatar = (CircleImageView) convertView
					.findViewById(R.id.iv_comment_item_avatar);
			holder.tv_comment_item_nickname = (TextView) convertView
					.findViewById(R.id.tv_comment_item_nickname);
			holder.tv_comment_item_topic_time = (TextView) convertView
					.findViewById(R.id.tv_comment_item_topic_time);
			holder.tv_comment_item_content = (TextView) convertView
					.findViewById(R.id.tv_comment_item_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_comment_item_nickname.setText(comment.userName);
		holder.tv_comment_item_topic_time.setText(comment.pubTime);
		holder.tv_comment_item_content.setText(comment.content);
		// 没有头像地址时显示默认头像
		if (comment.avatarUrl == null || comment.avatarUrl.equals("")) {
			holder.iv_comment_item_avatar
					.setImageResource(R.drawable.head_portrait_login);
		} else {
			// The listener shows the default image until the bitmap arrives and keeps it if
			// loading fails.
			imageLoader.get(comment.avatarUrl, BitmapUtil.getImageListener(
					holder.iv_comment_item_avatar, R.drawable.head_portrait_login));
		}
		return convertView;
	}

	/**
	 * Caches one row's child views; it is stored as the row's tag.
	 */
	static class ViewHolder {
		CircleImageView iv_comment_item_avatar;
		TextView tv_comment_item_nickname;
		TextView tv_comment_item_topic_time;
		TextView tv_comment_item_content;
	}
}
