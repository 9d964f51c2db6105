/*
 * Asks for a name for the area picked on the previous screen and submits it as a subscription.
 * initViews reads the center, zoom and spans passed in, defaulting to zoom 12 and spans of 0.01.
 * Save URL-encodes the trimmed name, shows a loading dialog and sends the request with the zoom
 * raised by one. The reply sets the result code returned to SubcribeActivity. Any reply reaching
 * onResponse closes the screen, while a network error keeps it open.
 */
package com.alrelia.todaychina.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alrelia.mapapi.GeoPoint;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SubcribeNameActivity extends BaseActivity implements View.OnClickListener {
  @ViewInject(R.id.iv_back_btn)
  ImageView iv_back_btn;
  @ViewInject(R.id.tv_save)
  TextView tv_save;
  @ViewInject(R.id.et_subscription_name)
  EditText et_subscription_name;

  GeoPoint center;
  int zoom;
  double spanX, spanY;
  DiscoveryServiceImpl discoveryService;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    discoveryService = DiscoveryServiceImpl.getInstance();
    initViews();
  }

  private void initViews() {
    iv_back_btn.setOnClickListener(this);
    tv_save.setOnClickListener(this);
    Intent intent = getIntent();
    center = (GeoPoint) intent.getSerializableExtra("center");
    zoom = intent.getIntExtra("zoom", 12);
    spanX = intent.getDoubleExtra("spanX", 0.01);
    spanY = intent.getDoubleExtra("spanY", 0.01);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_subcrible_name;
  }

  /**
   * Result code for a refused add; SubcribeActivity passes it on to its own caller.
   */
  public static final int RESULT_OVER_NUM = 1001;
  private Dialog progressDialog;

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.iv_back_btn:
      this.setResult(Activity.RESULT_CANCELED);
      finish();
      break;
    case R.id.tv_save:
      String str = et_subscription_name.getText().toString();
      // Whitespace-only names are refused here, so no blank name is sent.
      if (str.trim().length() == 0) {
        Toast.makeText(this, "名字不能为空", Toast.LENGTH_SHORT).show();
        return;
      }
      try {
        // UTF-8 percent-encoding carries non-ASCII names; if encoding throws, the untrimmed
        // original text is sent.
        str = URLEncoder.encode(str.trim(), "utf-8");
      } catch (Exception e) {
        e.printStackTrace();
      }
      progressDialog = PublishProgressDialog.createLoadingDialog(this, "");
      progressDialog.show();
      discoveryService.addSubscription(str, center, zoom + 1, spanX, spanY, new CustomResponseListener() {
        @Override
        public void onResponse(JSONObject response) {
          super.onResponse(response);
          progressDialog.dismiss();
          try {
            String code = response.getString("code");
            // Codes starting with "0" mean the add was refused; only "03" gets the
            // five-subscription limit message, but every such code returns RESULT_OVER_NUM.
            if (code.startsWith("0")) {
              if ("03".equals(code)) {
                Toast.makeText(SubcribeNameActivity.this, "用户可订阅上限为5条，请删除部分订阅后再操作", Toast.LENGTH_LONG).show();
              }
              setResult(RESULT_OVER_NUM);
            } else {
              JSONObject dto = response.getJSONObject("collectionDto");
              String id = dto.getString("id");
              // The new subscription id is registered with the application as a push key.
              MyApplication.getInstance().putPushKey(id);
              Toast.makeText(SubcribeNameActivity.this, "添加订阅成功", Toast.LENGTH_SHORT).show();
              setResult(Activity.RESULT_OK);
            }

          } catch (JSONException e) {
            e.printStackTrace();
            // A reply lacking code, collectionDto or id ends as a cancel.
            setResult(Activity.RESULT_CANCELED);
          }
          // Reached for success, refusal and malformed replies alike, so the caller's
          // onActivityResult gets a result each time.
          finish();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
          super.onErrorResponse(error);
          // No result is set and the screen stays open, so save can be pressed again.
          progressDialog.dismiss();
          Toast.makeText(SubcribeNameActivity.this, "添加订阅失败-" + error.getMessage(), Toast.LENGTH_SHORT).show();
        }
      });

      break;
    }
  }
}
