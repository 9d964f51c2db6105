/*
 * Lets the user frame an area on a map and hands it to SubcribeNameActivity for naming. onCreate
 * centers the map on the x, y and z extras, defaulting to 122, 25 and 10, and stops zooming out
 * below level 13. When the user is logged in, subscribe measures the visible area against the
 * on-screen rectangle and passes the center, spans and a capped zoom on. The naming screen's
 * result is forwarded to this activity's caller, so both screens close together.
 */
package com.alrelia.todaychina.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrelia.mapapi.Bounds;
import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.MapView;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.fragment.MapFragment;
import com.alrelia.todaychina.util.AppTest;
import com.alrelia.todaychina.view.RectangleBounds;
import com.lidroid.xutils.view.annotation.ViewInject;

public class SubcribeActivity extends BaseActivity implements View.OnClickListener {

  MapFragment fragment;
  MapView mapView;
  GeoPoint center;
  int zoom;
  DiscoveryServiceImpl discoveryService;

  @ViewInject(R.id.tv_cancel)
  TextView tv_cancel;
  @ViewInject(R.id.tv_subscribe)
  TextView tv_subscribe;
  @ViewInject(R.id.bounds)
  RectangleBounds bounds;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before the map setup below, because it looks up the fragment that supplies mapView.
    initViews();
    Intent intent = getIntent();
    center = new GeoPoint(intent.getDoubleExtra("x", 122), intent.getDoubleExtra("y", 25));
    zoom = intent.getIntExtra("z", 10);
    discoveryService = DiscoveryServiceImpl.getInstance();
    discoveryService.resetCol();
    mapView = fragment.getMapView();
    fragment.disableDateWidget();
    fragment.setEnableTime(true);
    mapView.setMinZoomlevel(13);
    mapView.setZoomLevel(zoom);
    mapView.setMapCenter(center);
  }

  Bounds geoBounds;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_subcribe;
  }

  private void initViews() {
    tv_cancel.setOnClickListener(this);
    tv_subscribe.setOnClickListener(this);
    fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.tv_cancel:
      SubcribeActivity.this.setResult(Activity.RESULT_CANCELED);
      finish();
      break;
    case R.id.tv_subscribe:
      if (discoveryService.isLogin()) {
        Intent intent = new Intent(this, SubcribeNameActivity.class);
        // The center is re-read so that user panning counts, while zoom stays the value from the
        // launching intent.
        center = mapView.getMapCenter();
        geoBounds = mapView.getViewBounds();
        // spanX keeps 80% of the visible width; spanY scales the height by the rectangle's width
        // over its height, then by 0.8: 0.2 * 400 / 800 * 0.8 = 0.08.
        double spanX = geoBounds.getWidth() * 0.8;
        double spanY = geoBounds.getHeight() * (bounds.getWidth()) / bounds.getHeight() * 0.8;
        AppTest.calArea(center, spanX, spanY);
        intent.putExtra("center", center);
        intent.putExtra("spanX", spanX);
        intent.putExtra("spanY", spanY);
        // Zoom is capped: 16 is sent as 14, 12 stays 12.
        intent.putExtra("zoom", (zoom <= 14 ? zoom : 14));
        startActivityForResult(intent, 0);
      } else {
        Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
      }
      break;

    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only OK and RESULT_OVER_NUM close this screen; a cancel leaves the map open for another try.
    if (requestCode == 0) {
      if (resultCode == Activity.RESULT_OK) {
        setResult(Activity.RESULT_OK);
        finish();
      } else if (resultCode == SubcribeNameActivity.RESULT_OVER_NUM) {
        setResult(SubcribeNameActivity.RESULT_OVER_NUM);
        finish();
      }
    }
  }
}
