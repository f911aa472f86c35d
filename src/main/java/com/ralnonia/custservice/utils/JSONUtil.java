/*
 * Flattens one level of a JSONObject into a string map by storing each value's toString, so nested
 * objects and arrays become their JSON text.
 */
package com.ralnonia.custservice.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    public static Map<String,String> JSONObject2Map(JSONObject jobj){

        Map<String,String> map=new HashMap<>();
        Iterator<String> iterator=jobj.keys();

        while (iterator.hasNext()){

            String key=iterator.next();
            try {
                Object valObj=jobj.get(key);
                String value;
                if (valObj!=null) {
                    value=valObj.toString();
                }else{
                    value=null;
                }

                map.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }
}
