package com.ralnonia.custservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

/**
 * SharedPreferences存取工具
 */
public class SharePreferenceUtil {

    private SharedPreferences sp;

    public SharePreferenceUtil(Context context, String fileName) {
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void saveSharedPreferences(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveSharedPreferences(String key, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 保存Map中的每一项，值按字符串保存
     */
    public void saveSharedPreferences(Map map) {
        SharedPreferences.Editor editor = sp.edit();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object value = entry.getValue();
            editor.putString(String.valueOf(entry.getKey()), value == null ? "" : value.toString());
        }
        editor.commit();
    }

    public String loadStringSharedPreference(String key) {
        return sp.getString(key, "");
    }

    public int loadIntSharedPreference(String key) {
        return sp.getInt(key, 0);
    }

    public void removeKey(String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    public void removeAllKey() {
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }
}
