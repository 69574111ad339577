package com.talriza.watchbase.service.sportservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sport settings and the queue of ids to upload, in the app's SharedPreferences.
 */
public class HProfile {

    private static final String NAME = "sport_profile";
    private final SharedPreferences sp;

    public HProfile(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Empty when unset, so callers can split and append to it.
     */
    public String getString(String key) {
        return sp.getString(key, "");
    }

    public void setString(String key, String value) {
        // commit, not apply: the value is written before the call returns, and the caller blocks
        // until then.
        sp.edit().putString(key, value).commit();
    }

    public int getInt(String key) {
        // A missing key reads as 0, just as getString reads it as "".
        return sp.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public float getFloat(String key) {
        return sp.getFloat(key, 0);
    }

    public void setFloat(String key, float value) {
        sp.edit().putFloat(key, value).commit();
    }
}
