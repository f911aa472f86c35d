/*
 * Copies a map into a new JSONObject, keyed by String.valueOf of each key with each value passed
 * through JSONObject.wrap; a null map gives an empty object.
 */
package platform.ryx.mars.util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {

	/**
	 * 把Map转换为JSONObject
	 */
	public static JSONObject setJson(Map<?, ?> map) throws JSONException {
		JSONObject json = new JSONObject();
		if (map == null) {
			return json;
		}
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			json.put(String.valueOf(entry.getKey()), JSONObject.wrap(entry.getValue()));
		}
		return json;
	}
}
