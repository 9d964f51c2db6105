/*
 * A map screen fragment that shows satellite imagery over a base map, with a road-label overlay
 * toggle, zoom buttons, a capture-time label and an optional subscribe button. onCreate builds the
 * tile layers, and onCreateView injects the views, adds the layers and widgets, restores the last
 * center and registers listeners. When the center moves at zoom 9 or above, the fragment asks
 * DiscoveryService for capture times and resolutions. A request counter drops stale replies.
 * setRes then picks the imagery layer and label text from the shared fields zoom, res, time and
 * time2m. Pause and resume are forwarded to the map view and the compass.
 */
package com.alrelia.todaychina.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.GraphicsOverlay;
import com.alrelia.mapapi.HoledPolygon;
import com.alrelia.mapapi.MapLayer;
import com.alrelia.mapapi.MapType;
import com.alrelia.mapapi.MapView;
import com.alrelia.mapapi.MapViewRefreshListener;
import com.alrelia.mapapi.MyLocationOverlay;
import com.alrelia.mapapi.PoiOverlay;
import com.alrelia.mapapi.SphericalMercatorLayer;
import com.alrelia.mapapi.VectorLayer;
import com.alrelia.mapapi.WmsLayer;
import com.alrelia.mapapi.WmtsLayer;
import com.alrelia.mapapi.utils.ResourseUtil;
import com.alrelia.todaychina.NewMainActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryService;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.activity.SubcribeActivity;
import com.alrelia.todaychina.db.Cities;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.util.BitmapUtil;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.view.ImageWidget;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapFragment extends Fragment {

    @ViewInject(R.id.mapview)
    MapView mapView;

	Map<String, HoledPolygon> coverages = new HashMap<String, HoledPolygon>();
	
	ImageWidget roadWidget;
	ImageWidget subscribeWidget;
	boolean showRoad = false;
	
	@ViewInject(R.id.ll_map_info)LinearLayout ll_map_info;
	boolean enableTime = true;	//显示时间和分辨率
	
	GraphicsOverlay overlay;
	VectorLayer vecLayer;
	PoiOverlay poiOverlay;

	WmsLayer gf16m;
	WmsLayer realtimeChina;
	SphericalMercatorLayer realtimeChina_mapbox;
	SphericalMercatorLayer realtimeChina_mercator, realtimeChina_mercator4m;
	SphericalMercatorLayer tianditu_mercator;
	WmsLayer modis;
	MapLayer tianditZhuji;
	
	private GeoPoint oldCenter = new GeoPoint(0,0);
	private long currentTime = System.currentTimeMillis();
	private String time;
	private String time2m;
	private int zoom = 4;	//记录当前层级
	private int requestNum = 0;
	private String res = "";
	DiscoveryService discoveryService;
	Activity activity;
	private MyLocationOverlay myLocation;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // The time is cut to a whole multiple of ONE_DAY_IN_MILLIS since the epoch, so for a day
	    // of 86,400,000 ms a value of 100,000,000 becomes 86,400,000. Every etime parameter and
	    // subscribe request uses this value.
	    currentTime = currentTime - currentTime%DateUtil.ONE_DAY_IN_MILLIS;	// 去掉时分秒后的当前时间
	    
		gf16m = new WmsLayer(
			"mi-gf1-16m_2015_china_aom-0public",
			"http://203.0.113.10:8080/geowebcache/service/wms",
			9, 
			11, 
			new GeoPoint(65.57675512490012,55.597585290947706),
			new GeoPoint(138.93724103930103,14.748857379625413));
	    
	    realtimeChina_mapbox = new SphericalMercatorLayer(
	    		"todaychian_m", 
	    		" http://203.0.113.10:8080/geowebcache/service/wms", 
	    		"image%2Fjpeg",
	    		"mi_mc-satellite-0public", 
	    		0, 
	    		15,
	    		null, 
	    		null, 
	    		null);
	   
	    realtimeChina_mercator = new SphericalMercatorLayer(
	    		"realtimeChina_mercator", 
	    		"http://map.imagery-host.example/map-ser/geowebcache-realtime/service/wms", 
	    		"image%2Fpng",
	    		"realtimeChina_mercator", 
	    		9, 
	    		15,
	    		null, 
	    		null, 
	    		null);
	    
	    realtimeChina_mercator4m = new SphericalMercatorLayer(
	    		"realtimeChina_mercator4m", 
	    		"http://203.0.113.11:8091/geowebcache-realtime/service/wms", 
	    		"image%2Fpng",
	    		"realtimeChina_mercator", 
	    		12, 
	    		15,
	    		null, 
	    		null, 
	    		null);
	    
	    // The three zoom thresholds pair index by index with the three RES query suffixes, so the
	    // default realtime layer asks for a coarser resolution at lower zoom.
	    realtimeChina_mercator.setResArray(new int[]{8, 12, 15}, new String[]{"&RES=25000", "&RES=1600", "&RES=200"});
	    realtimeChina_mercator.setTimeString("&etime="+currentTime);
	    // The 4m layer keeps RES=400 ahead of the time. setTimeString rebuilds that same prefix
	    // when it sets a custom time.
	    realtimeChina_mercator4m.setTimeString("&RES=400&etime="+currentTime);
	    
	    tianditu_mercator = new SphericalMercatorLayer(
	    		"cia",
				"http://t#.tianditu.com/cia_w/wmts", 
				"w",
				null, 
				"tiles", 
				0, 
				16,
				null, 
				null);
	    
    	// onMapCenterChanged uses these city bounds to choose between max zoom 15 and 14.
    	cities = Cities.getInstance();
	  }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		View view = inflater.inflate(R.layout.fragment_map, null);
        // Injection fills mapView and every @ViewInject field, so it must run before any of them
        // is used below.
        ViewUtils.inject(this, view);
        
        Bitmap compass = BitmapUtil.getBitmap(activity, R.drawable.arrow);
		myLocation = new MyLocationOverlay(mapView, compass);
        mapView.setMyLocationOverlay(myLocation);
        mapView.setMaxResolution(0.703125);
		new WmtsLayer(MapType.TIANDITU_YINXIANG);
        // 叠加在线影像
        mapView.addLayer(realtimeChina_mapbox);
        // The mapbox layer is added first as the base. hideBaseMap later removes only that layer
        // and leaves the realtime layer in place.
        mapView.addLayer(realtimeChina_mercator);
        mapView.setMinZoomlevel(2);
        mapView.setMaxZoomlevel(15);
        
        tianditZhuji = new WmtsLayer(MapType.TIANDITU_ZHONGWENZHUJI);
        mapView.disableAllBuildinWidget();	//禁用所有控件
        mapView.disableLogo();		//禁用Logo
       
        // 定位到上一次停留的位置
        UserSharedPrefs userSharedPrefs = new UserSharedPrefs(getActivity());
        GeoPoint geoPoint = userSharedPrefs.getLocation();
        if(geoPoint==null){
        	// With no saved location, the map opens at this fixed point in China.
        	geoPoint = new GeoPoint(115.50134, 29.09793);	
        }
        mapView.setMapCenter(geoPoint);
        discoveryService = DiscoveryServiceImpl.getInstance();
       
        // Applies the stored flag now that rl_zoom_control exists; calls made before this only
        // stored the flag.
        setZoomWidgetEnable(zoomWidgetEnable);
          
        // 添加路网Widget
        roadWidget = (ImageWidget) inflater.inflate(R.layout.widget_image, null);
        roadWidget.setMargin(-ResourseUtil.dip2px(activity, 10), ResourseUtil.dip2px(activity, 40));
        mapView.addWidget(roadWidget);
        
        //设置缩放等级
        mapView.setZoomLevel(zoom);
        
		// Only NewMainActivity gets the subscribe button and a reference to the map. The button
		// stays invisible until onZoomChanged sees a zoom above 12.
		if(activity instanceof NewMainActivity){
			((NewMainActivity)activity).setMapView(mapView);
            subscribeWidget = (ImageWidget) inflater.inflate(R.layout.widget_image, null);
            subscribeWidget.getImageView().setImageResource(R.drawable.selector_ic_subscrible);
            subscribeWidget.setMargin(-ResourseUtil.dip2px(activity, 10), ResourseUtil.dip2px(activity, 100));
            mapView.addWidget(subscribeWidget);
            subscribeWidget.setVisibility(View.INVISIBLE);
        }
		
        // Listeners are set after both widgets exist, because setListeners skips the subscribe
        // button when it is null.
        setListeners();
        // The click runs the road toggle registered just above, turning showRoad from false to
        // true, so the road overlay starts shown.
        roadWidget.performClick();
        
		return view;
	}
	
	public void hideBaseMap(){
		mapView.removeLayer(realtimeChina_mapbox);
		// Clearing the flag also stops onMapCenterChanged from adjusting the max zoom level.
		showBaseMap = false;
	}
		
	/**
	 * 设置自定义时间的影像数据
	 */
	public void setTimeString(String timeString, boolean is4m){
		
		// For 4m, timeString is appended after RES=400, so "&etime=5" gives "&RES=400&etime=5".
		// The 4m layer then takes the default layer's place. Otherwise the default layer keeps its
		// RES array and only its time changes.
		if(is4m){
			realtimeChina_mercator4m.setTimeString("&RES=400"+timeString);
			mapView.replaceLayer(realtimeChina_mercator4m, realtimeChina_mercator);
    		mapView.refreshData(realtimeChina_mercator4m);
		} else {
			realtimeChina_mercator.setTimeString(timeString);
			mapView.refreshData(realtimeChina_mercator);
			mapView.refreshData(realtimeChina_mercator);
		}
		
	}
	
	
	public MapView getMapView(){
		return mapView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The map is paused while hidden. On show it resumes and is handed back to the activity.
		if (hidden) {
			mapView.onPause();
		} else {
			mapView.onResume();
			((NewMainActivity)activity).setMapView(mapView);
		}
	}

	public MyLocationOverlay getMyLocationOverlay(){
		return myLocation;
	}
	
	public void disableDateWidget(){
		// Hides the info row and stops the time queries. setEnableTime below only changes the flag
		// and leaves the row visible.
		ll_map_info.setVisibility(View.GONE);		
		enableTime = false;
	}
	
	public void setEnableTime(boolean enableTime) {
		this.enableTime = enableTime;
	}
	private Cities cities;
	@ViewInject(R.id.rl_zoom_control)RelativeLayout rl_zoom_control;
	@ViewInject(R.id.tv_zoom_in)ImageView tv_zoom_in;
	@ViewInject(R.id.tv_zoom_out)ImageView tv_zoom_out;
	@ViewInject(R.id.widget_text)TextView widget_text;
	
	private void setListeners() {
		
		//设置路网开关
		roadWidget.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each click flips between adding and removing the road layer, and the icon
				// follows the state.
				if(showRoad){
					mapView.removeLayer(tianditu_mercator);
					roadWidget.getImageView().setImageResource(R.drawable.luwang_normal);
					showRoad = false;
				}else{
					mapView.addLayer(tianditu_mercator);
					roadWidget.getImageView().setImageResource(R.drawable.luwang_pressed);
					showRoad = true;
				}
			}
		});
		
		//放大
		tv_zoom_in.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The step is based on the cached zoom that onZoomChanged keeps. The buttons are
				// disabled there at the limits.
				mapView.setZoomLevel(zoom+1);
				mapView.refresh();
			}
		});
		
		//缩小
		tv_zoom_out.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.setZoomLevel(zoom-1);
				mapView.refresh();
			}
		});
		
		//订阅按钮
		if(subscribeWidget!=null){
			subscribeWidget.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						GeoPoint center = mapView.getMapCenter();
						Intent intent = new Intent();
						intent.putExtra("x", center.getLongitude());
						intent.putExtra("y", center.getLatitude());
						intent.putExtra("z", mapView.getZoomLevel());
						intent.putExtra("etime", currentTime);
						intent.setClass(activity, SubcribeActivity.class);
						// The request is started from the activity, so the result arrives in the
						// activity's onActivityResult under REQ_SUBSCRIBE, not in this fragment.
						getActivity().startActivityForResult(intent, REQ_SUBSCRIBE);
					}
				});
		}
			
		mapView.setMapViewRefreshListener(new MapViewRefreshListener() {
			
			@Override
			public void onMapCenterChanged(GeoPoint center) {

				// This runs only above zoom 10 with the base map shown, and only after a move of
				// more than 0.1 degrees on either axis since the last check. oldCenter starts at
				// (0,0), so the first such move inside China always passes.
				if(zoom>10 && showBaseMap && (Math.abs(center.getLatitude() - oldCenter.getLatitude())>0.1 || Math.abs(center.getLongitude() - oldCenter.getLongitude())>0.1)){
					
					if(cities.inBounds(center)){
						mapView.setMaxZoomlevel(15);
					}else{
						mapView.setMaxZoomlevel(14);
					}
					oldCenter = center;
				}
				
				// Below zoom 9, or with time display off, no request is made and the label is left
				// as it is.
				if(zoom<9 || !enableTime) return;
				
				boolean send = discoveryService.getTimeAndRes(mapView.getZoomLevel(), center, new CustomResponseListener(){
					
					// reqNum is captured as requestNum+1, which equals requestNum after the
					// increment below if this request is sent.
					int reqNum = requestNum+1;
					
					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						
						// When a later request has been sent, requestNum exceeds reqNum and this
						// reply is dropped. For example, listeners 1 and 2 are sent, requestNum
						// becomes 2, and reply 1 is ignored.
						if(reqNum<requestNum) return;
						try {
								if(response.getInt("code")==1){
									// time2m is cleared so a 2m time from an earlier area does not
									// carry over.
									time2m = null;
									JSONArray array = response.getJSONArray("list");
									if(array!=null && array.length()>0){
										JSONObject data;
										String tres, ttime;
										for(int i=0;i<array.length();i++ ){
											data = array.getJSONObject(i);
											tres = data.getString("res");
											ttime = data.getString("time");
											// The first entry seeds res and time, and later
											// entries replace them only when their time string
											// compares greater. The newest capture is therefore
											// chosen only if the time format sorts lexically.
											if(i==0 || ttime.compareTo(time)>0){
												res = tres;
												time = ttime;
											}
											// Any 2.00m entry allows zoom 15 here and tracks its
											// own latest time for setRes.
											if(tres.equals("2.00m")){
												mapView.setMaxZoomlevel(15);
												if(time2m == null || ttime.compareTo(time2m)>0){
													time2m = ttime;
												}
											}
										}
										setRes();
									} else {
										widget_text.setText("该区域暂无影像更新");
									}
								}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onErrorResponse(VolleyError error) {
						widget_text.setText("网络错误");
					}
					
				});
				// When no request is sent, the label and layer are rebuilt from the values already
				// held.
				if(send){
					requestNum++;
				}else{
					setRes();
				}
			}
			
			@Override
			public void onZoomChanged(int zoomLevel) {
				
				// The old level is kept for the checks below; zoom holds the new one before setRes
				// and onMapCenterChanged read it.
				int oldZoom = zoom;
				zoom = zoomLevel;
				// Below 9 no time is queried, and the label says no update exists for this level.
				if(zoomLevel<9){
					widget_text.setText("该层级无影像更新");
				} else {
					setRes();
					widget_text.setVisibility(View.VISIBLE);
					
					// The sums 17 and 25 match a step from 8 to 9 or from 12 to 13 (in either
					// direction), where the time query or resolution threshold changes, so the
					// center query is repeated.
					if(oldZoom + zoomLevel == 17 || oldZoom + zoomLevel == 25){
						
						onMapCenterChanged(mapView.getMapCenter());
					}
				}
					
				// Zoom-in is disabled at the maximum and zoom-out at the minimum. Both are enabled
				// in between.
				if(zoomLevel == mapView.getMaxZoomLevel()){
					tv_zoom_in.setEnabled(false);
					
				}else if(zoomLevel == mapView.getMinZoomLevel()){
					tv_zoom_out.setEnabled(false);
				}else {
					tv_zoom_in.setEnabled(true);
					tv_zoom_out.setEnabled(true);
				}
				
				if(subscribeWidget!=null){
					// The subscribe button shows only at zoom 13 and above.
					if(zoomLevel>12){
						subscribeWidget.setVisibility(View.VISIBLE);
					} else {
						subscribeWidget.setVisibility(View.INVISIBLE);
					}
				}
					
				System.out.println("zoomLevel : "+zoomLevel);
			}
			
		});
	}
	private boolean zoomWidgetEnable = false;
	
	private boolean showBaseMap = true;
	
	public void setZoomWidgetEnable(boolean enable){
		zoomWidgetEnable = enable;
		// Before onCreateView the layout is null, so only the flag is stored.
		if(rl_zoom_control!=null){
			if(enable){
				rl_zoom_control.setVisibility(View.VISIBLE);
			}else{
				rl_zoom_control.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public long getTime(){
		// Labels starting with that character are the no-update messages and give 0. Any other
		// label parses the held time through DateUtil.
		return widget_text.getText().toString().startsWith("该")?0:DateUtil.toTime(time);
	}
	
	/**
	 * Uses the 4m layer only when the newest resolution is 4.00m at zoom 13 or 14. Otherwise it
	 * restores the default layer and shows the 2m time above zoom 12, the newest time at 12 or
	 * below, or the no-update text. For example, zoom 15 with res 4.00m shows the default layer
	 * and the 2m time if one is known.
	 */
	private void setRes(){

		if(res.equals("4.00m") && zoom > 12 && zoom < 15){
				widget_text.setText("时间: "+time+" 分辨率: "+res);
				mapView.replaceLayer(realtimeChina_mercator4m, realtimeChina_mercator);	
		}else  {
			mapView.replaceLayer(realtimeChina_mercator, realtimeChina_mercator4m);
			if(zoom > 12 && time2m != null){
				widget_text.setText("时间: "+time2m+" 分辨率: "+"2.00m");
			}else if(zoom < 13 && time != null) {
				widget_text.setText("时间: "+time+" 分辨率: "+res);
			}else {
				widget_text.setText("该区域暂无影像更新");
			}
			
		}
		
	}
	
	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
		// The compass is turned on here and off again in onPause, together with the analytics page
		// timing.
		myLocation.enableCompass();
		MobclickAgent.onPageStart("MapFragment");
		
	}
	
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
		myLocation.disableCompass();
		MobclickAgent.onPageEnd("MapFragment");
	}
	
	
	/**
	 * This is the request code that the subscribe button sends with startActivityForResult.
	 */
	final public static int REQ_SUBSCRIBE = 1;
}
