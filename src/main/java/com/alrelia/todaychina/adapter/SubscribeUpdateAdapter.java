/*
 * Backs a ListView of subscription updates, reusing row views through a tag-stored holder. Each
 * row's res code is mapped to a satellite label and resolution, and read rows are dimmed with the
 * unread marker hidden. A null list becomes an empty one, so getCount and addAll work before any
 * data arrives. Item ids are just positions.
 */
package com.alrelia.todaychina.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.R;
import com.alrelia.todaychina.model.SubscribeUpdate;
import com.alrelia.todaychina.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class SubscribeUpdateAdapter extends BaseAdapter {
	
	Context mContext;
	List<SubscribeUpdate> data;
	LayoutInflater inflater;
	
	public SubscribeUpdateAdapter(Context context, List<SubscribeUpdate> data) {
		
		this.mContext = context;
		this.data = data;
		// Without this, a null list would make getCount and addAll throw.
		if(data == null) {
			this.data = new ArrayList<SubscribeUpdate>();
		}
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Appends to the list in place and redraws the whole list.
	 */
	public void addAll(List<SubscribeUpdate> message) {
		data.addAll(message);
		notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final SubscribeUpdate update = data.get(position);
		
		ViewHolder holder;
		// A new row is inflated only when there is no view to reuse; the holder stored in its tag
		// saves the findViewById calls when the row is reused later.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_subscription_update, null);
			holder.iv_has_read = (ImageView) convertView.findViewById(R.id.iv_has_read);
			holder.tv_update_time = (TextView) convertView.findViewById(R.id.tv_update_time);
			holder.tv_update_type = (TextView) convertView.findViewById(R.id.tv_update_type);
			holder.tv_update_resolution = (TextView) convertView.findViewById(R.id.tv_update_resolution);
			holder.tv_Bar = (TextView) convertView.findViewById(R.id.tv_Bar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Maps the res code to a satellite label and resolution. An unknown code clears both, so
		// a recycled row keeps no previous row's text.
		if("400".equals(update.res)){
			holder.tv_update_type.setText("Planet Labs");
			holder.tv_update_resolution.setText("4m");
		}else if("1600".equals(update.res)){
			holder.tv_update_type.setText("GF1");
			holder.tv_update_resolution.setText("16m");
		}else if("200".equals(update.res)){
			holder.tv_update_type.setText("GF1");
			holder.tv_update_resolution.setText("2m");
		}else if("80".equals(update.res)){
			holder.tv_update_type.setText("GF2");
			holder.tv_update_resolution.setText("0.8m");
		}else if("100".equals(update.res)){
			holder.tv_update_type.setText("GF2");
			holder.tv_update_resolution.setText("1m");
		}else{
			holder.tv_update_type.setText("");
			holder.tv_update_resolution.setText("");
		}
		
		// Both branches set the marker and all four text views, so a recycled row never keeps the
		// previous row's read state. INVISIBLE rather than GONE keeps the marker's space, so read
		// and unread rows line up.
		if (update.hasRead) {
			holder.iv_has_read.setVisibility(View.INVISIBLE);
			holder.tv_update_time.setEnabled(false);
			holder.tv_update_type.setEnabled(false);
			holder.tv_update_resolution.setEnabled(false);
			holder.tv_Bar.setEnabled(false);
		} else {
			holder.iv_has_read.setVisibility(View.VISIBLE);
			holder.tv_update_time.setEnabled(true);
			holder.tv_update_type.setEnabled(true);
			holder.tv_update_resolution.setEnabled(true);
			holder.tv_Bar.setEnabled(true);
		}
		
		holder.tv_update_time.setText(DateUtil.toSlashedString(update.updateTime));
		return convertView;
	}
	
	static class ViewHolder {

		ImageView iv_has_read;
		TextView tv_update_time;
		TextView tv_update_type;
		TextView tv_update_resolution;
		TextView tv_Bar;
	}
}
