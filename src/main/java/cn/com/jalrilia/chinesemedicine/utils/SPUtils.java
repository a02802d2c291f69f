/*
 * A thin wrapper over one SharedPreferences file. Reads return fixed defaults for missing keys,
 * and writes go through apply.
 */
package cn.com.jalrilia.chinesemedicine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences wrapper. The app keeps its keys (api_token, phone, status) in the file "user".
 */
public class SPUtils {

    private final SharedPreferences sp;

    private SPUtils(SharedPreferences sp) {
        this.sp = sp;
    }

    /**
     * Opens the default preferences, not the "user" file; use the named overload for the app's
     * keys.
     */
    public static SPUtils init(Context context) {
        return new SPUtils(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static SPUtils init(Context context, String name) {
        return new SPUtils(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getApiToken() {
        return getString("api_token");
    }

    public String getString(String key) {
        // A missing key reads as "", so callers test for emptiness rather than null.
        return sp.getString(key, "");
    }

    public int getInt(String key) {
        // -1 marks a missing key, so a stored -1 cannot be told apart from no value.
        return sp.getInt(key, -1);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, but the new value is readable from this file at
        // once.
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    public void clear() {
        // Removes every key of this file, not only the ones this class names.
        sp.edit().clear().apply();
    }
}
