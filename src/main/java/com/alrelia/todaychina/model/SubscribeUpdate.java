/*
 * Fills an update record's id, subscription id, read flag and update time from a JSON object
 * through the JsonParser hook.
 */
package com.alrelia.todaychina.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribe Update.
 */
public class SubscribeUpdate implements JsonParser {
    public String id;
    public String subscriptionId;//订阅id
    public int type;//更新类型
    public boolean hasRead;//是否被读取
    public long updateTime;//更新时间
    public String res;//分辨率

    @Override
    public void fromJson(JSONObject jsonObject) {
        try {
            id = jsonObject.getString("id");
            subscriptionId = jsonObject.getString("subscriptionid");//订阅id
            // A status of 0 counts as read; any other value counts as unread.
            hasRead = jsonObject.getInt("status") == 0;
            updateTime = jsonObject.getLong("updatetime");//更新时间
        } catch (JSONException e) {
            // A missing or mistyped key stops parsing there, so later fields keep their earlier
            // values and nothing is rethrown.
            e.printStackTrace();
        }
    }
}
