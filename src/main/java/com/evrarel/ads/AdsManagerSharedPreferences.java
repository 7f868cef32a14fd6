/*
 * Stores one integer ad-position setting in a private SharedPreferences file named after the app's
 * package, and returns 1 until a value is saved.
 */
package com.evrarel.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsManagerSharedPreferences {

    private SharedPreferences sp;

    public AdsManagerSharedPreferences(Context context) {
        String packageName = context.getPackageName();
        sp = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    public int getAdPositionShow() {
        return sp.getInt("ad_position_show", 1);
    }

    public void setAdPositionShow(int show) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ad_position_show", show);
        // apply() updates memory at once and writes to disk in the background.
        editor.apply();
    }

}
