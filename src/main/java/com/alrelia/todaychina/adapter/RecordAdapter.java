/*
 * Lists search history entries, each a Collection shown as its name and date, from a List the
 * caller owns. getView inflates retrieval_record only when no recycled row is given and keeps its
 * two TextViews in a ViewHolder tag for reuse.
 */
package com.alrelia.todaychina.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrelia.todaychina.R;
import com.alrelia.todaychina.model.Collection;

import java.util.List;

/**
 * 搜索记录列表：地区名称和该地区影像的更新日期。
 */
public class RecordAdapter extends BaseAdapter {

	Context mContext;
	List<Collection> data;
	LayoutInflater inflater;

	public RecordAdapter(Context context, List<Collection> data) {
		this.mContext = context;
		this.data = data;
		this.inflater = LayoutInflater.from(context);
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
		// The position doubles as the id, so ids shift when entries are added or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Collection record = data.get(position);
		ViewHolder holder;
		// A reused row already holds its ViewHolder, so only the two texts are set again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.retrieval_record, null);
			holder.text_record = (TextView) convertView
					.findViewById(R.id.text_record);
			holder.text_time_range = (TextView) convertView
					.findViewById(R.id.text_time_range);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text_record.setText(record.getName());
		holder.text_time_range.setText(record.getDate());
		return convertView;
	}

	/**
	 * Cached text views of one row, stored as the row's tag.
	 */
	static class ViewHolder {
		TextView text_record;
		TextView text_time_range;
	}
}
