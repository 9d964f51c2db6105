/*
 * Wraps a private preferences file with one flag that reads true until setFirstAddSubscription is
 * stored. A write needs openEditor first, then the setter, then closeEditor to commit; reads go
 * straight to the file.
 */
package com.alrelia.todaychina.db;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonPref {

    private SharedPreferences.Editor editor;
    private SharedPreferences sp;

    public CommonPref(Context context) {
        sp = context.getSharedPreferences("sp_common", Context.MODE_PRIVATE);

    }

    public void openEditor() {
        editor = sp.edit();
    }

    public void closeEditor() {
        editor.commit();
    }

    public boolean isFirstAddSubscription() {
        return sp.getBoolean("firstAddSubscription", true);
    }

    public void setFirstAddSubscription() {
        editor.putBoolean("firstAddSubscription", false);

    }
}
