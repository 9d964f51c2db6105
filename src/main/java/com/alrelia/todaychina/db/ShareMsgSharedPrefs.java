/*
 * Stores a cookie string, a share address and two long ids in a private preferences file. Getters
 * read the file directly and return an empty string or 0 when a key is unset. Setters,
 * removeCookie and doClear only stage changes on the editor, so openEditor must come first and
 * closeEditor commits them.
 */
package com.alrelia.todaychina.db;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareMsgSharedPrefs {
    private SharedPreferences.Editor editor;
    private SharedPreferences smp;

    public ShareMsgSharedPrefs(Context context) {
        smp = context.getSharedPreferences("shareMsg", Context.MODE_PRIVATE);
    }


    public void removeCookie() {
        editor.remove("set_Cookie");
    }

    public void openEditor() {
        editor = smp.edit();
    }

    public void closeEditor() {
        editor.commit();
    }

    public String getCookie() {
        return smp.getString("set_Cookie", "");
    }

    public void setCookie(String setCookie) {
        editor.putString("set_Cookie", setCookie);
    }

    public String getShareAddress() {
        return smp.getString("share_address", "");
    }

    public void setShareAddress(String share_address) {
        editor.putString("share_address", share_address);
    }

    public Long getUpdateId() {
        return smp.getLong("updateId", 0);
    }

    public void setUpdateId(Long updateId) {
        editor.putLong("updateId", updateId);
    }

    public Long getDeldateId() {
        return smp.getLong("deldateId", 0);
    }

    public void setDeldateId(Long deldateId) {
        editor.putLong("deldateId", deldateId);
    }

    /**
     * On commit the clear runs before any puts staged on the same editor, whatever the call order,
     * so values set in the same session survive.
     */
    public void doClear() {
        editor.clear();
    }


}
