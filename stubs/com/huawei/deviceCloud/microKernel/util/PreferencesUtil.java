// Stand-in for the Huawei micro-kernel SDK's PreferencesUtil (outside code): a SharedPreferences file.
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    private final SharedPreferences prefs;

    public PreferencesUtil(Context context, String name, int mode) {
        prefs = context.getSharedPreferences(name, mode);
    }

    public boolean containsKey(String key) {
        return prefs.contains(key);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public boolean putString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public boolean putLong(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }
}
