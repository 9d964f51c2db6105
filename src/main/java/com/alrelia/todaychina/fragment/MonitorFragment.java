/*
 * Shows an air-quality map with a five-slot readout panel for a selected point. It builds three
 * tile layers once in onCreate, then wires the map, marker, road toggle and listeners in
 * onCreateView. A server call fills five date labels and time-stamps the AQI tile layer, then taps
 * the map center. Each tap, whether from the map, that response or setSelectLoc, moves the marker
 * and fires five async AQI requests, one per slot. Each reply fills its slot through setAirData.
 * The map must be set up and setListeners called before the initial performClick and before that
 * response arrives, since both rely on the handlers it installs.
 */
package com.alrelia.todaychina.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.HoledPolygon;
import com.alrelia.mapapi.MapTouchListener;
import com.alrelia.mapapi.MapType;
import com.alrelia.mapapi.MapView;
import com.alrelia.mapapi.MapViewRefreshListener;
import com.alrelia.mapapi.MyLocationOverlay;
import com.alrelia.mapapi.PoiOverlay;
import com.alrelia.mapapi.SphericalMercatorLayer;
import com.alrelia.mapapi.search.PoiInfo;
import com.alrelia.mapapi.utils.ResourseUtil;
import com.alrelia.todaychina.NewMainActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryService;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.util.DebugUtil;
import com.alrelia.todaychina.view.ImageWidget;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorFragment extends Fragment{
	Activity activity;
	@ViewInject(R.id.mapview)
	MapView mapView;
	@ViewInject(R.id.layout_air)
	LinearLayout layout_air;
	@ViewInject(R.id.control_monitor)
	ImageView control_monitor;
	@ViewInject(R.id.air_history)
	LinearLayout air_history;
	
	@ViewInject(R.id.air_color_1)
	ImageView air_color_1;
	@ViewInject(R.id.air_color_2)
	ImageView air_color_2;
	@ViewInject(R.id.air_color_3)
	ImageView air_color_3;
	@ViewInject(R.id.air_color_4)
	ImageView air_color_4;
	@ViewInject(R.id.air_color_5)
	ImageView air_color_5;
	
	@ViewInject(R.id.air_number_1)
	TextView air_number_1;
	@ViewInject(R.id.air_number_2)
	TextView air_number_2;
	@ViewInject(R.id.air_number_3)
	TextView air_number_3;
	@ViewInject(R.id.air_number_4)
	TextView air_number_4;
	@ViewInject(R.id.air_number_5)
	TextView air_number_5;
	@ViewInject(R.id.air_number_now)
	TextView air_number_now;
	
	@ViewInject(R.id.air_situation_1)
	TextView air_situation_1;
	@ViewInject(R.id.air_situation_2)
	TextView air_situation_2;
	@ViewInject(R.id.air_situation_3)
	TextView air_situation_3;
	@ViewInject(R.id.air_situation_4)
	TextView air_situation_4;
	@ViewInject(R.id.air_situation_5)
	TextView air_situation_5;
	@ViewInject(R.id.air_situation_now)
	TextView air_situation_now;
	
	@ViewInject(R.id.air_date_1)
	TextView air_date_1;
	@ViewInject(R.id.air_date_2)
	TextView air_date_2;
	@ViewInject(R.id.air_date_3)
	TextView air_date_3;
	@ViewInject(R.id.air_date_4)
	TextView air_date_4;
	@ViewInject(R.id.air_date_5)
	TextView air_date_5;

	/**
	 * Layers are created in onCreate, not onCreateView, so the same instances are added, removed
	 * and compared by contains() on the map for the fragment's life.
	 */
	SphericalMercatorLayer arcgis_china;
	SphericalMercatorLayer realtimeChina_mercator;
	SphericalMercatorLayer tianditu_mercator;
	Map<String,HoledPolygon> coverages = new HashMap<String,HoledPolygon>();
	ImageWidget roadWidget;
	private MyLocationOverlay myLocation;
	PoiOverlay poiOverlay;
	PoiInfo selectLoc;
	DiscoveryService discoveryService;
	/**
	 * True while the road layer is meant to be shown; the road widget toggles it, and the
	 * single-up handler reads it to restore that layer.
	 */
	boolean showRoad = false;

	/**
	 * Kept current by onZoomChanged and sent with every AQI request; the starting value 4 is
	 * applied to the map in onCreateView.
	 */
	private int zoom = 4;
	/**
	 * Filled from the fields "one" to "five" of the server reply; index 0 also sets the AQI
	 * layer's time parameter.
	 */
	long[] lastFiveTime = new long[5];
	/**
	 * Built in setListeners and shared by the map, the date response and setSelectLoc, so all
	 * three paths run the same tap logic.
	 */
	MapTouchListener mapTouchListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Creates the outline base layer and the AQI overlay layer (zoom 2–16, matching the map
		// limits set later), plus the road label layer, which is only added on demand.
		arcgis_china = new SphericalMercatorLayer(MapType.ARCGIS_ONLINE_CHINA_OUTLINE);
		realtimeChina_mercator = new SphericalMercatorLayer(
				"realtime_aqi_china",
				"http://tiles.example/geo-monitor/realearth/wms", "image%2Fpng",
				"realearth:aqi_china_1", 2, 16, null, null, null);
		
		tianditu_mercator = new SphericalMercatorLayer("cia",
		"http://t#.tianditu.com/cia_w/wmts", "w",
		null, "tiles", 0, 16,null,null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		View view = inflater.inflate(R.layout.fragment_monitor, null);
		// Injection must run before any @ViewInject field is used; every later statement depends
		// on it.
		ViewUtils.inject(this, view);
		
		// init MyLocationOverlay
		myLocation = new MyLocationOverlay(activity, mapView);
		mapView.setMyLocationOverlay(myLocation);

		// init Mapview
		mapView.setMaxResolution(0.703125);
		mapView.addLayer(arcgis_china);
		mapView.addLayer(realtimeChina_mercator);

		mapView.setMinZoomlevel(2);
		mapView.setMaxZoomlevel(16);
		mapView.disableAllBuildinWidget();
		mapView.disableLogo();
		mapView.setMapCenter(new GeoPoint(113.5013400, 28.09793));
		
		discoveryService = DiscoveryServiceImpl.getInstance();

		// A single PoiOverlay holds the selection marker selectLoc; taps move it by changing its
		// geoPoint and calling notifyDataChanged.
		poiOverlay = new PoiOverlay(mapView);
		mapView.addOverlay(poiOverlay);

		Drawable defaultIcon = null;
		if (Build.VERSION.SDK_INT >= 21){
			defaultIcon = getResources().getDrawable(R.drawable.ic_circle, activity.getTheme());
		}else{
			defaultIcon = getResources().getDrawable(R.drawable.ic_circle);
		}
		// A Drawable with empty bounds draws nothing, so the icon is sized to its intrinsic
		// dimensions before it becomes the marker.
		defaultIcon.setBounds(0, 0, defaultIcon.getIntrinsicWidth(),
				defaultIcon.getIntrinsicHeight());
		selectLoc = new PoiInfo(mapView.getMapCenter(), defaultIcon);
		poiOverlay.addPoiInfo(selectLoc);

		roadWidget = (ImageWidget) inflater
				.inflate(R.layout.widget_image, null);
		roadWidget.setMargin(-ResourseUtil.dip2px(activity, 10),
				ResourseUtil.dip2px(activity, 40));
		mapView.addWidget(roadWidget);
		
		// Listeners go in before performClick and before the date request, since the click handler
		// adds the road layer and the response calls mapTouchListener.
		setListeners();
		// init global setting
		mapView.setZoomLevel(zoom);
		// Simulates a tap on the road widget: showRoad starts false, so this adds the road layer,
		// shows the pressed icon and sets showRoad to true.
		roadWidget.performClick();
		
		((NewMainActivity)activity).setMapView(mapView);
		
		discoveryService.getFiveWeatherTime("air",new CustomResponseListener(){
			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				try {
					// Only code 1 fills the dates and triggers a tap; any other code just reaches
					// the debug toast below.
					if (response.getInt("code") == 1) {
						lastFiveTime[0] = response.getLong("one");
						lastFiveTime[1] = response.getLong("two");
						lastFiveTime[2] = response.getLong("three");
						lastFiveTime[3] = response.getLong("four");
						lastFiveTime[4] = response.getLong("five");
						air_date_1.setText(DateUtil.toSlashedDay(lastFiveTime[0]));
						// The AQI tiles are tied to the first timestamp by appending it as an
						// etime query fragment.
						realtimeChina_mercator.setTimeString("&etime="+lastFiveTime[0]);
						System.out.println(DateUtil.toString(lastFiveTime[0]));
						air_date_2.setText(DateUtil.toSlashedDay(lastFiveTime[1]));
						air_date_3.setText(DateUtil.toSlashedDay(lastFiveTime[2]));
						air_date_4.setText(DateUtil.toSlashedDay(lastFiveTime[3]));
						air_date_5.setText(DateUtil.toSlashedDay(lastFiveTime[4]));
						// Tapping the map center fills the five AQI slots for the default location
						// once the times are known.
						mapTouchListener.onTap(mapView.getMapCenter());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs for every reply, including failed codes and JSON errors.
				DebugUtil.toast(response.toString());
			}
		});
		
		return view;
	}

	public MyLocationOverlay getMyLocationOverlay() {
		return myLocation;
	}
	
	/**
	 * Requires onCreateView to have run, since selectLoc and mapTouchListener are created there;
	 * onTap sets the point again and fires the five requests.
	 */
	public void setSelectLoc(GeoPoint geoPoint){
		selectLoc.geoPoint = geoPoint;
		this.mapTouchListener.onTap(geoPoint);
		poiOverlay.notifyDataChanged();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			mapView.onPause();
		} else {
			mapView.onResume();
			((NewMainActivity)activity).setMapView(mapView);
		}
	}
	
	private void setListeners() {
		roadWidget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each click flips showRoad and adds or removes the same layer instance, so
				// repeated clicks never stack duplicate layers.
				if (showRoad) {
					mapView.removeLayer(tianditu_mercator);
					roadWidget.getImageView().setImageResource(
							R.drawable.luwang_normal);
					showRoad = false;
				} else {
					mapView.addLayer(tianditu_mercator);
					roadWidget.getImageView().setImageResource(
							R.drawable.luwang_pressed);
					showRoad = true;
				}
			}
		});
		
		control_monitor.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only VISIBLE and GONE are handled; a panel left INVISIBLE stays unchanged on
				// click.
				if(air_history.getVisibility() == View.VISIBLE){
					control_monitor.setImageResource(R.drawable.xiala);
					air_history.setVisibility(View.GONE);
				}else if(air_history.getVisibility() == View.GONE){
					control_monitor.setImageResource(R.drawable.shouqi);
					air_history.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mapView.setMapViewRefreshListener(new MapViewRefreshListener() {

			@Override
			public void onMapCenterChanged(GeoPoint center) {

			}

			@Override
			public void onZoomChanged(int zoomLevel) {
				zoom = zoomLevel;
			}
		});

		mapTouchListener = new MapTouchListener() {
			@Override
			public void onLongPress(GeoPoint p) {
				roadWidget.setVisible(false);
				layout_air.setVisibility(View.INVISIBLE);
				// Without the road layer on the map, replaceLayer is called with both layers; with
				// it present, only the AQI layer is removed.
				if (!mapView.contains(tianditu_mercator)) {
					mapView.replaceLayer(tianditu_mercator,realtimeChina_mercator);
				}else{
					mapView.removeLayer(realtimeChina_mercator);
				}
				
			}

			@Override
			public boolean onDoubleTap(GeoPoint p) {
				return true;
			}

			@Override
			public void onTap(final GeoPoint p) {
				
				selectLoc.geoPoint = p;
				// Placeholders are shown first so old values are not shown while the five replies
				// are pending.
				loadingSetting();
				// The third argument is the slot number 1–5 and selects which color, number and
				// situation views the reply fills; replies may arrive in any order, and each
				// writes only its own slot.
				discoveryService.getAqiOfPoint(p, zoom, 1,new CustomResponseListener(){
					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						try {
							// The first feature's GRAY_INDEX is scaled by 500 to an AQI value:
							// 0.12 gives 60, which lands in the 50–100 band.
							double GRAY_INDEX = response.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getDouble("GRAY_INDEX");
							String air_situation_string = setAirData(air_color_1,air_number_1,air_situation_1,GRAY_INDEX * 500);
							// Slot 1 also feeds the current-value views, using the same rounding
							// as setAirData so both show the same number.
							int air_num_int = Integer.parseInt((new DecimalFormat("0")).format(GRAY_INDEX * 500));
							air_number_now.setText(String.valueOf(air_num_int));
							air_situation_now.setText(air_situation_string);
						} catch (JSONException e) {
							// A missing feature or field leaves this slot showing its placeholder
							// text.
							DebugUtil.toast(e);
							e.printStackTrace();
						}
					}
				});
				
				discoveryService.getAqiOfPoint(p, zoom, 2,new CustomResponseListener(){
					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						try {
							double GRAY_INDEX = response.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getDouble("GRAY_INDEX");
							setAirData(air_color_2,air_number_2,air_situation_2,500 * GRAY_INDEX);
						} catch (JSONException e) {
							DebugUtil.toast(e);
							e.printStackTrace();
						}
					}
				});
				
				
				discoveryService.getAqiOfPoint(p, zoom, 3,new CustomResponseListener(){
					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						try {
							double GRAY_INDEX = response.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getDouble("GRAY_INDEX");
							setAirData(air_color_3,air_number_3,air_situation_3,500 * GRAY_INDEX);
						} catch (JSONException e) {
							DebugUtil.toast(e);
							e.printStackTrace();
						}
					}
				});
				
				discoveryService.getAqiOfPoint(p, zoom, 4,new CustomResponseListener(){
					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						try {
							double GRAY_INDEX = response.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getDouble("GRAY_INDEX");
							setAirData(air_color_4,air_number_4,air_situation_4,500 * GRAY_INDEX);
						} catch (JSONException e) {
							DebugUtil.toast(e);
							e.printStackTrace();
						}
					}
				});
				
				discoveryService.getAqiOfPoint(p, zoom, 5,new CustomResponseListener(){
					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						try {
							double GRAY_INDEX = response.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getDouble("GRAY_INDEX");
							setAirData(air_color_5,air_number_5,air_situation_5,500 * GRAY_INDEX);
						} catch (JSONException e) {
							DebugUtil.toast(e);
							e.printStackTrace();
						}
					}
				});
				
				// Redraws the marker at its new point at once; the replies update the panel later.
				poiOverlay.notifyDataChanged();
			}

			
		};

		
		mapView.setMapTouchListenner(mapTouchListener);
		mapView.setOnSingleUpListener(new Runnable() {
			@Override
			public void run() {
				// Acts only after a long press has hidden the widget, so a normal tap does not
				// change layers.
				if (roadWidget.visible == false) {
					mapView.replaceLayer(realtimeChina_mercator,tianditu_mercator);
					// The road layer is added back only if the user had it on before the long
					// press.
					if (showRoad) {
						mapView.addLayer(tianditu_mercator);
					}
					roadWidget.setVisible(true);
					layout_air.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	
	/**
	 * Picks the band from the unrounded value but shows the rounded one: 49.7 shows "50" with the
	 * first band's color and text. Values at or below 0, or at or above 500, leave the three views
	 * as they were and return the initial fallback text.
	 */
	private String setAirData(ImageView air_color,TextView air_number,TextView air_situation,double air_num){
		String air_situstion_now = "加载失败";
		// DecimalFormat "0" rounds half-even to a whole number, so 62.5 becomes 62 and 63.5
		// becomes 64.
		int air_num_int = Integer.parseInt((new DecimalFormat("0")).format(air_num));
		if(0 < air_num && air_num <50){
			air_color.setBackgroundResource(R.drawable.air_best);
			air_number.setText(String.valueOf(air_num_int));
			air_situation.setText(R.string.air_best);
			air_situstion_now = "优";
		}else if(50 <= air_num && air_num < 100){
			air_color.setBackgroundResource(R.drawable.air_better);
			air_number.setText(String.valueOf(air_num_int));
			air_situation.setText(R.string.air_better);
			air_situstion_now = "良";
		}else if(100 <= air_num && air_num < 150){
			air_color.setBackgroundResource(R.drawable.air_little_better);
			air_number.setText(String.valueOf(air_num_int));
			air_situation.setText(R.string.air_little_better);
			air_situstion_now = "轻度污染";
		}else if(150 <= air_num && air_num < 200){
			air_color.setBackgroundResource(R.drawable.air_normal);
			air_number.setText(String.valueOf(air_num_int));
			air_situation.setText(R.string.air_normal);
			air_situstion_now = "中度污染";
		}else if(200 <= air_num && air_num < 300){
			air_color.setBackgroundResource(R.drawable.air_worse);
			air_number.setText(String.valueOf(air_num_int));
			air_situation.setText(R.string.air_worse);
			air_situstion_now = "重度污染";
		}else if(300 <= air_num && air_num < 500){
			air_color.setBackgroundResource(R.drawable.air_worst);
			air_number.setText(String.valueOf(air_num_int));
			air_situation.setText(R.string.air_worst);
			air_situstion_now = "严重污染";
		}
		return air_situstion_now;
	}
	
	/**
	 * The placeholder is split across each slot's situation and number views; slot 1's number is
	 * not mirrored in air_number_now, which keeps its last value.
	 */
	private void loadingSetting(){
		air_situation_now.setText("正在加载");
		air_situation_1.setText("正在");
		air_situation_2.setText("正在");
		air_situation_3.setText("正在");
		air_situation_4.setText("正在");
		air_situation_5.setText("正在");
		air_number_1.setText("加载");
		air_number_2.setText("加载");
		air_number_3.setText("加载");
		air_number_4.setText("加载");
		air_number_5.setText("加载");
	}

	/**
	 * Page end and page start are paired across pause and resume so analytics counts time on this
	 * screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MonitorFragment");
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MonitorFragment");
	}
}
