/*
 * Shows one area on the map for the times given in the "url" extra, whose query parameters carry
 * the centre, zoom, one or more comma-separated times, resolution, span and an optional outline.
 * onCreate parses those parameters into fields, sorts the times and can draw the outline as an
 * overlay; onResume builds a time query string and hands it to the MapFragment. The previous and
 * next arrows step index through the sorted times and send an updated query string. MapFragment
 * and its MapView come from the layout, so initViews must run before anything touches mapView.
 */
package com.alrelia.todaychina.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.GraphicsItem;
import com.alrelia.mapapi.GraphicsOverlay;
import com.alrelia.mapapi.MapView;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.fragment.MapFragment;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.util.URLEncodedUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class SeeMapActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.ll_select_date)
	LinearLayout ll_select_date;

	@ViewInject(R.id.iv_pre)
	ImageView iv_pre;

	@ViewInject(R.id.iv_next)
	ImageView iv_next;

	@ViewInject(R.id.tv_select_date)
	TextView tv_select_date;

	@ViewInject(R.id.main_location)
	ImageView main_location;

	@ViewInject(R.id.login_back_btn)
	ImageView login_back_btn;
	
	@ViewInject(R.id.login_title)
	TextView login_title;

	MapFragment fragment;
	
	/**
	 * Position in the sorted times array of the time currently shown.
	 */
	int index = 0;
	
	long[] times;
	
	/**
	 * Image resolution from the "res" parameter; 400 is the default, and is4m records whether it
	 * is still 400, in which case no "&res=" part is sent.
	 */
	int res = 400;
	
	String mark, timeSpan, coorString;
	
	boolean is4m = true;
	
	int zoom;

	MapView mapView;

	boolean firstRun = true;
	
	GraphicsOverlay graphicsOverlay;
	
	GeoPoint center;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		Intent intent = getIntent();
		
		String url = intent.getStringExtra("url");
		
		String title = intent.getStringExtra("title");
		
		if(title!=null){
			login_title.setText(title);
		}

		try {

			Map<String, String> parsemap = URLEncodedUtils.parse(
					new URI(url), "utf-8");

			center = new GeoPoint(parsemap.get("x"), parsemap.get("y"));

			// The map zoom is one less than the "z" parameter, e.g. z=10 gives zoom 9.
			zoom = Integer.valueOf(parsemap.get("z")) - 1;

			String[] strings = parsemap.get("etime").split(",");
			
			coorString = parsemap.get("coorString");
			timeSpan = parsemap.get("timeSpan");
			mark = parsemap.get("mark");
			String res_s = parsemap.get("res");
			if(res_s!=null){
				res = Integer.valueOf(res_s);
				is4m = res == 400;
			}
		
			times = new long[strings.length];

			for (int i = 0; i < strings.length; i++) {
				times[i] = Long.valueOf(strings[i]);
			}
			
			// Sorting moves the first given time, so it is found again by binary search, e.g.
			// etime "300,100,200" sorts to [100,200,300] and index becomes 2.
			if(strings.length>1){
				long time = times[0];
				
				// 排序后定位到传入的第一个时间
				Arrays.sort(times);
				index = Arrays.binarySearch(times, time);
			}else{
				ll_select_date.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			// On any parse failure a single zero time is used, which makes onResume send the
			// current time as etime.
			times = new long[1];
			e.printStackTrace();
		}
		
		if(coorString!=null){
			String[] strings = coorString.split(",");
			
			graphicsOverlay = new GraphicsOverlay();
			
			GraphicsItem graphicsItem = new GraphicsItem();
			
			Paint paint = new Paint();
			
			paint.setStyle(Paint.Style.STROKE);
			
			paint.setStrokeWidth(5);
			
			paint.setColor(0xfffce000);
			
			graphicsItem.setPaint(paint);
			
			// coorString is a flat x,y list read in pairs, and an odd trailing value is ignored,
			// e.g. "1,2,3,4" gives two points and a rectangle, while three or more pairs give a
			// polygon and fewer than two pairs draw nothing.
			int length = strings.length/2;

			if(length>=2){
				GeoPoint[] points=new GeoPoint[length];

				for (int i = 0; i < length; i++) {
					
					points[i]=new GeoPoint(strings[i*2], strings[i*2+1]);
					
				}
				
				if(length>2){
					graphicsItem.setPolygon(points);
				}else{
					graphicsItem.setRectangle(points[0], points[1]);
				}
				
				graphicsOverlay.addGraphic(graphicsItem);
				
				mapView.addOverlay(graphicsOverlay);
				
			}
		}		
	}

	private void initViews() {

		login_back_btn.setOnClickListener(this);

		iv_next.setOnClickListener(this);

		tv_select_date.setOnClickListener(this);

		iv_pre.setOnClickListener(this);

		main_location.setOnClickListener(this);

		fragment = (MapFragment) getFragmentManager().findFragmentById(
				R.id.map_fragment);

		mapView = fragment.getMapView();
	}

	@Override
	public void onClick(View v) {

		// The query string carries "&res=" only for non-default resolutions, followed by etime
		// and, when there is an earlier time, stime set to that earlier time.
		String timeString = is4m ? "" : "&res=" + res;
		switch (v.getId()) {
		case R.id.login_back_btn:
			finish();
		case R.id.main_location:
			mapView.setMapCenter(center);
			break;
		case R.id.iv_pre:
			if (index > 0) {
				index--;
				tv_select_date.setText(DateUtil.toSlashedString(times[index]));
				timeString += "&etime=" + times[index];
				if(index>0){
					timeString += "&stime=" + times[index-1];
				}
			    fragment.setTimeString(timeString, is4m);
			}
			break;
		case R.id.tv_select_date:
			Toast.makeText(this, "tv_select_date", Toast.LENGTH_SHORT).show();
			break;
		case R.id.iv_next:
			if (index < times.length-1) {
				index++;
				tv_select_date.setText(DateUtil.toSlashedString(times[index]));
				// After the increment index is at least 1, so an earlier time always exists for
				// stime.
				timeString += "&etime=" + times[index] + "&stime=" + times[index - 1];
				fragment.setTimeString(timeString, is4m);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		fragment.disableDateWidget();
		
		String timeString = "";
		
		if(!is4m){
			timeString+="&res="+res;
		}

		// With several times the window runs from the previous sorted time to the current one, and
		// the base map is hidden.
		if(times.length>1){
			timeString += "&etime=" + times[index];
			if(index>0){
				timeString += "&stime=" + times[index-1];
			}
			tv_select_date.setText(DateUtil.toSlashedString(times[index]));
			fragment.hideBaseMap();
		}else if(times[0]>0){

			Calendar calendar=Calendar.getInstance();
			
			calendar.setTime(new Date(times[0]));
			
			long etime,stime;
			
			// A day span, or no span, gives a window ending one hour after the time and starting a
			// day before that end, e.g. a 10:00 time gives 10:00 the previous day up to 11:00.
			if("day".equals(timeSpan) || timeSpan==null){
				
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				
				etime = calendar.getTime().getTime();
				
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				
				stime = calendar.getTime().getTime();

			}else{

				// Day 0 rolls back under the default lenient Calendar to the last day of the
				// previous month at midnight, and the end is 31 days later, since getMaximum is
				// the largest month length.
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 0,  0, 0, 0);

				stime = calendar.getTime().getTime();

				calendar.add(Calendar.DAY_OF_MONTH, calendar.getMaximum(Calendar.DAY_OF_MONTH));

				etime = calendar.getTime().getTime();
			}
			
			timeString += "&etime=" + etime + "&stime=" + stime;
			
			fragment.hideBaseMap();
			
		}else{
			
			timeString += "&etime=" + System.currentTimeMillis();
			
		}

		// Zoom limits, centre and zoom are applied only on the first resume, so coming back to the
		// activity keeps the user's current view.
		if (firstRun) {

			if ("2".equals(mark)) {
				mapView.setMinZoomlevel(6);
			} else {
				// Resolutions above 400 allow zoom 9 to 12, those from 201 to 400 (including the
				// default) allow 13 to 14, and smaller ones set only a minimum of 13; mark "2"
				// bypasses this with a minimum of 6.
				if(res>400){
					mapView.setMinZoomlevel(9);
					mapView.setMaxZoomlevel(12);
				}else if(res>200){
					mapView.setMinZoomlevel(13);
					mapView.setMaxZoomlevel(14);
				}else {
					mapView.setMinZoomlevel(13);
				}
			}

			mapView.setMapCenter(center);

			mapView.setZoomLevel(zoom);

			firstRun = !firstRun;
		}

		fragment.setTimeString(timeString, is4m);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_seemap;
	}
}
