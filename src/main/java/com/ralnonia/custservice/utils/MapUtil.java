package com.ralnonia.custservice.utils;

import android.util.Log;

import java.util.Map;

/**
 * Map取值工具
 */
public class MapUtil {

    /**
     * 取字符串，不存在或为null时返回""
     */
    public static String getString(Map map, String key) {
        return getString(map, key, "");
    }

    /**
     * 取字符串，不存在或为null时返回默认值
     */
    public static String getString(Map map, String key, String defaultValue) {
        if (map == null || map.get(key) == null) {
            return defaultValue;
        }
        return map.get(key).toString();
    }

    /**
     * 取任意类型的值，不存在或为null时返回默认值
     */
    public static <T> T get(Map map, String key, T defaultValue) {
        if (map == null || map.get(key) == null) {
            return defaultValue;
        }
        return (T) map.get(key);
    }

    /**
     * 取整数，不存在或不是数字时返回0
     */
    public static int getInt(Map map, String key) {
        if (map == null || map.get(key) == null) {
            return 0;
        }
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            Log.e("MapUtil", key + " is not a number: " + value);
            return 0;
        }
    }
}
