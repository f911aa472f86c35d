/*
 * Static helpers that copy a JSONObject to and from a named private SharedPreferences file,
 * storing every value as a string. Writing copies each key of the JSON object in turn. Reading
 * returns either the whole file as a JSONObject or one string, with an empty default. Deleting
 * clears the file. Each call opens the file through the given Context, so no state is kept between
 * calls.
 */
package platform.ryx.mars.expose.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences存储基类 简单的key-vaue格式,仅支持字符串，其他复杂的需要先序列化字符串
 */
public class MarsBaseSharedPreferences {


    public static void setSharePreferences(String preferenceName,
                                           JSONObject data, Context ctx) {

        SharedPreferences sp = ctx.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String key = "";

        Iterator it = data.keys();

        while (it.hasNext()) {
            key = it.next().toString();
            String value = "";
            try {
                // getString turns non-string values into their string form. If it throws, value
                // keeps its empty initial value and that empty string is stored for the key.
                value = data.getString(key);
                if ("".equals(value)) {
                    Log.e("vale值", "空");
                } else {
                    Log.e("vale值", "不为空");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString(key, value);
            // The commit runs after every key, so each key is written synchronously, and keys
            // written before a later exception stay saved.
            editor.commit();//提交修改
        }
    }

    /**
     * 方法名：getSharePreferences 功能描述：获取Share保存的数据 输入参数：@param
     * preferenceName 存储文件名称 @param ctx 当前环境变量 @return 返回的数据结构类型
     */
    public static JSONObject getSharePreferences(String preferenceName,
                                                 Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
        // The cast is unchecked, and JSONObject copies whatever values are present. If building
        // the object throws, the method returns null.
        Map<String, String> mapData = (Map<String, String>) sp.getAll();
        JSONObject object = null;
        try {
            object = new JSONObject(mapData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static String getSharePreferences(String preferenceName, String key,
                                             Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);

        // 第二个参数表示如果未取到对应的值，则读取第二个参数代替。
        return sp.getString(key, "");
    }


    public static void deleteSharePreferences(String preferenceName, Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key from this preference file; the same name can be written again
        // afterwards.
        editor.clear();
        editor.commit();
    }

}
