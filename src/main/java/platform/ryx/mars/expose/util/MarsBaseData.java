/*
 * Process-wide string map behind synchronized static methods, so threads reading and writing it
 * see whole updates.
 */
package platform.ryx.mars.expose.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * App全局的内存数据（键值均为字符串）
 */
public class MarsBaseData {
	private static final Map<String, String> shareData = new HashMap<String, String>();

	/**
	 * 保存json中的每个键值对，值按文本保存
	 */
	public static synchronized void setShareData(JSONObject data) {
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// optString stores numbers and booleans as their text, and a repeated key overwrites
			// the earlier value.
			shareData.put(key, data.optString(key));
		}
	}

	/**
	 * 取出保存的值，没有时返回null
	 */
	public static synchronized String getShareData(String key) {
		return shareData.get(key);
	}
}
