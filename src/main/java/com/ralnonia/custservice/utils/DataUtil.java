/*
 * Turns a server response string into a ResData carrying a code, a message, the result payload and
 * an optional paging map, and builds ResData values for exceptions and warnings. changeToObject
 * strips a leading byte-order mark, parses the JSON and rewrites the message according to whether
 * the code means success. It then converts the whole object with jsonObjectToMap and
 * jsonArrayToList, which recurse into each other and turn every leaf value into a String. Errors
 * never propagate: empty input gives CODE_DATAERROR and any parse or cast failure gives CODE_WARN.
 */
package com.ralnonia.custservice.utils;

import android.text.TextUtils;

import com.ralnonia.custservice.model.ResData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil {

    //-------------------错误代码-----------------------

    public static String CODE_SUCCESS = "0000";
    public static String CODE_EXCEPTION = "2000";   //异常错误
    public static String CODE_WARN = "2001";        //警告
    public static String CODE_DATAERROR = "2002";        //数据错误

    //获取异常信息
    public static ResData getExceptionData(Exception e) {
        // The message is the exception's getMessage, which can be null; the detail is toString,
        // which includes the class name.
        return new ResData(CODE_EXCEPTION, e.getMessage(), e.toString());
    }

    //获取警告信息
    public static ResData getWarnData(String msg) {
        return new ResData(CODE_WARN, msg, null);
    }

    /**
     * 由返回结果字符串转换为ResData，包含code、msg、result
     *
     * @param str：后台返回数据字符串
     */
    public static ResData changeToObject(String str) {

        if (TextUtils.isEmpty(str)) {
            return new ResData(CODE_DATAERROR, "服务器返回结果为空",null);
        }

        ResData data;
        try {

            //先去除开头的BOM字符
            if (str.charAt(0) == '\ufeff') {
                str = str.substring(1);
            }

            JSONObject jsonobject = new JSONObject(str);
            String code = null;
            String msg = null;

            if (jsonobject.has("code")) {
                code = jsonobject.getString("code");
            }
            if (jsonobject.has("msg")) {
                msg = jsonobject.getString("msg");
            }

            // Any server msg is discarded: code "0000" gives the success text, "1001" gives the
            // failure text ending in 1001, and a missing code ends it with "null".
            if ("00".equals(code) || "000".equals(code) || CODE_SUCCESS.equals(code)) {
                msg = "获取数据成功";
            } else {
                msg = "获取数据失败，服务器端返回代码：" + code;
            }

            // The whole object, code and msg included, is converted, but only "result" and
            // "pageparams" are taken from it.
            Map<String, Object> jsonmap = jsonObjectToMap(jsonobject);
            Object result = jsonmap.get("result");
            Map pager = null;
            if (jsonmap.get("pageparams") != null) {
                // If pageparams is a JSON array it has become a List, the cast throws
                // ClassCastException, and the catch below returns CODE_WARN.
                pager = (Map) jsonmap.get("pageparams");
            }
            data = new ResData(code, msg, result, pager);
        } catch (Exception e) {
            data = new ResData(CODE_WARN, "返回结果转换错误",null);
        }
        return data;
    }

    /**
     * 用Map存储JSONObject内容信息
     *
     * @param json
     * @return
     * @throws JSONException
     */
    private static Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        // Returns null only when json is null; otherwise it returns a new map, empty for an empty
        // object.
        Map<String, Object> map = null;
        if (json != null) {
            map = new HashMap<String, Object>();
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                Object key = iter.next();
                Object value = json.get(key.toString());
                if (value instanceof JSONObject) {
                    map.put(key.toString(), jsonObjectToMap((JSONObject) value));
                    continue;
                }
                if (value instanceof JSONArray) {
                    map.put(key.toString(), jsonArrayToList((JSONArray) value));
                    continue;
                }
                // Leaves become strings: the number 12 becomes "12", true becomes "true", and JSON
                // null becomes "null".
                map.put(key.toString(), value.toString());
            }
        }
        return map;
    }

    /**
     * 用List存储JSONArray内容信息，再使用Map存储JSONObject
     *
     * @param json
     * @return
     * @throws JSONException
     */
    private static List<Object> jsonArrayToList(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                Object value = json.get(i);
                if (value instanceof JSONObject) {
                    list.add(jsonObjectToMap((JSONObject) value));
                    continue;
                }
                // An array nested directly inside an array is kept as its JSON text, not converted
                // to a List.
                list.add(value.toString());
            }
        }
        return list;
    }

}
