/*
 * Shows one subscription's header and its list of updates, and opens map pages for the whole
 * subscription or for one update. onCreate reads the Subscription extra, fills the header, then
 * logs in and loads the updates only after login answers. Opening an unread update marks it read
 * on the server and lowers the unread count. Deleting the subscription closes the screen. Either
 * change is recorded in type and handed to MyApplication in onPause so the previous screen can
 * refresh.
 */
package com.alrelia.todaychina.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.adapter.DiscoverAdapterVerThree;
import com.alrelia.todaychina.adapter.SubscribeUpdateAdapter;
import com.alrelia.todaychina.model.SubscribeUpdate;
import com.alrelia.todaychina.model.Subscription;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.view.SubscriptionCancleDialog;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeDetailActivity extends BaseActivity implements
    View.OnClickListener {
	
  Context mContext;
  @ViewInject(R.id.back_btn)
  ImageView back_btn;
  @ViewInject(R.id.cancel_subscription)
  ImageView cancel_subscription;

  ListView listView;
  @ViewInject(R.id.ll_subscription_message)
  LinearLayout ll_subscription_message;
  @ViewInject(R.id.see_sub)
  ImageView see_sub;

  @ViewInject(R.id.tv_subscription_name)
  TextView tv_subscription_name;
  @ViewInject(R.id.tv_subscription_date)
  TextView tv_subscription_date;
  @ViewInject(R.id.tv_unread_num)
  TextView tv_unread_num;
  Subscription subscription;
  SubscribeUpdateAdapter adapter;
  DiscoveryServiceImpl discoveryService;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    subscription = (Subscription) getIntent().getParcelableExtra(
        "subscription");
    mContext = this;
    discoveryService = DiscoveryServiceImpl.getInstance();
    initViews();
    myApplication = MyApplication.getInstance();
    setClickListener();

    // getList runs only inside the login reply, so the detail request follows login.
    discoveryService.login(new Response.Listener<String>() {
      public void onResponse(String response) {
        getList();
      }
    });
  }

  private void getList() {

    discoveryService.getSubscriptionDetail(subscription.id,
        new CustomResponseListener() {
          public void onResponse(JSONObject response) {
            super.onResponse(response);
            try {
              int code = response.getInt("code");
              // Any positive code counts as success; zero or negative codes add nothing to the
              // list.
              if (code > 0) {
                JSONArray array = response.getJSONArray("list");
                List<SubscribeUpdate> list = new ArrayList<SubscribeUpdate>();
                for (int i = 0; i < array.length(); i++) {
                  SubscribeUpdate subUpdate = new SubscribeUpdate();
                  subUpdate.fromJson(array.getJSONObject(i));
                  // Each update takes type and res from the parent subscription, replacing
                  // anything fromJson left there.
                  subUpdate.type = subscription.type;
                  subUpdate.res = subscription.res;
                  list.add(subUpdate);
                }
                adapter.addAll(list);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_subscription_detail;
  }

  /**
   * Last change made on this screen, read in onPause: 0 for none, otherwise READ_NUM_CHANGED or
   * DELETE_SUBSCRIPTION.
   */
  int type = 0;

  private void initViews() {
    tv_subscription_name.setText(subscription.name);
    tv_subscription_date.setText(DateUtil
        .toDiscoveryTimeString(subscription.createTime));
    tv_unread_num.setText(String.valueOf(subscription.notReadNum));
    back_btn.setOnClickListener(this);

    listView = (ListView) findViewById(R.id.lv_subscription_list);
    // The adapter starts with no data and is filled by getList.
    adapter = new SubscribeUpdateAdapter(this, null);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, final View view, final int position,
          long id) {
        final SubscribeUpdate subscribeUpdate = (SubscribeUpdate) adapter.getItem(position);
        if (!subscribeUpdate.hasRead) {
          // Marking does not block: the map page below opens at once, before the reply.
          discoveryService.markSubscription(subscribeUpdate.id,
              new CustomResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                  // A second tap's reply finds the update read and counts nothing.
                  if (subscribeUpdate.hasRead) return;
                  subscribeUpdate.hasRead = true;
                  // The header count is kept locally: with notReadNum 3, one marked update shows 2
                  // without reloading.
                  subscription.notReadNum--;
                  tv_unread_num.setText(String.valueOf(subscription.notReadNum));
                  type = DiscoverAdapterVerThree.READ_NUM_CHANGED;
                  // Rebinds the tapped row with its existing view so it redraws as read without
                  // refreshing the list.
                  adapter.getView(position, view, null);
                }
              });
        }
        Intent intent = new Intent(SubscribeDetailActivity.this,
            SeeMapActivity.class);
        // res is in hundredths: 250 becomes 2.5, and 1234 becomes 12.34, shown as "12.3" because
        // one decimal is allowed; the default locale's number format applies.
        double resd = Integer.valueOf(subscribeUpdate.res) / 100.0;
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        intent.putExtra(
            "title",
            subscription.name
                + "  "
                + DateUtil.toSlashedString(subscribeUpdate.updateTime)
                + "  " + nf.format(resd) + "m");

        StringBuilder strB = new StringBuilder(
            "http://www.mapsite.example/gomap?");
        strB.append("x=").append(subscription.x);
        strB.append("&y=").append(subscription.y);
        strB.append("&z=").append(subscription.zoom);
        strB.append("&mark=").append(subscription.type);
        strB.append("&res=").append(subscribeUpdate.res);

        // Spaces become commas so the coordinates form one query value: "120 30 121 31" becomes
        // "120,30,121,31".
        String coorString = subscription.coorString;
        coorString = coorString.replace(" ", ",");
        strB.append("&coorString=").append(coorString);
        // etime carries this update's time; the subscription-wide link below sends 0 instead.
        strB.append("&etime=").append(subscribeUpdate.updateTime);
        intent.putExtra("url", strB.toString());
        startActivity(intent);
      }

    });

  }

  MyApplication myApplication;

  @Override
  protected void onPause() {
    super.onPause();
    // Pass the changed subscription on to the application for the previous screen
    if (type != 0) {
      myApplication.setIntentType(type);
      myApplication.setData(subscription);
    }
  }

  private void setClickListener() {
    back_btn.setOnClickListener(this);
    cancel_subscription.setOnClickListener(this);
    see_sub.setOnClickListener(this);
    ll_subscription_message.setOnClickListener(this);
  }

  SubscriptionCancleDialog subscriptionCancleDialog;

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back_btn:
        finish();
        break;
      case R.id.cancel_subscription:
        // The dialog is built on the first tap and reused after that.
        if (subscriptionCancleDialog == null) {
          subscriptionCancleDialog = new SubscriptionCancleDialog(mContext);
          subscriptionCancleDialog.setOnOKClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              discoveryService.deleteSubscription(subscription.id,
                  new CustomResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                      Toast.makeText(SubscribeDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();

                      type = DiscoverAdapterVerThree.DELETE_SUBSCRIPTION;
                      subscriptionCancleDialog.dismiss();
                      finish();
                    }
                  });
            }

          });
        }
        subscriptionCancleDialog.show();
        break;
      // The header row and the view button open the same subscription-wide map page.
      case R.id.ll_subscription_message:
      case R.id.see_sub:
        Intent intent = new Intent(this, SeeMapActivity.class);
        intent.putExtra("title", subscription.name);
        StringBuilder strB = new StringBuilder(
            "http://www.mapsite.example/gomap?");
        strB.append("x=").append(subscription.x);
        strB.append("&y=").append(subscription.y);
        strB.append("&z=").append(subscription.zoom);
        strB.append("&res=").append(subscription.res);
        strB.append("&mark=").append(subscription.type);
        String coorString = subscription.coorString;
        coorString = coorString.replace(" ", ",");
        strB.append("&coorString=").append(coorString);
        strB.append("&etime=").append(0);
        intent.putExtra("url", strB.toString());
        startActivity(intent);
        break;
    }
  }

}
