/*
 * Exposes two stores to JavaScript: named SharedPreferences files, written and read as flat JSON
 * string maps, and the share data held by MarsBaseData. execute parses the arguments on the
 * calling thread, and each helper does its work in a Runnable posted to the activity's UI thread.
 * The set actions and unmatched actions get an immediate empty success. The get actions answer
 * later from the UI thread. The deleteSharePreferences action only returns true.
 */
package platform.ryx.mars.cordova.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.ryx.mars.expose.util.MarsBaseData;
import platform.ryx.mars.util.MapUtil;

public class ShareDataPlugin extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		 if (action.equals("setSharePreferences")) {
			Log.e("args", args.toString());
			// args[0] must be an object with a fileName string, and args[1] the object whose keys
			// become entries; a missing piece throws JSONException out of execute.
			JSONObject obj=args.getJSONObject(0);
			String fileName =  obj.getString("fileName");
			JSONObject contentObject = args.getJSONObject(1);
			Log.e("fileName", fileName);
			 setSharePreferences(fileName, contentObject);
		 } else if (action.equals("getSharePreferences")) {
			 	 
			 JSONObject obj = args.getJSONObject(0);
			 String fileName =  obj.getString("fileName");
			 getSharePreferences(fileName, callbackContext);
			 return true;
		 } else if (action.equals("deleteSharePreferences")) {
			return true;
		 }else if (action.equals("setShareData")) {
			Log.e("args", args.toString());
			
			JSONObject obj = args.getJSONObject(0);
			setShareData(obj); 
		 } else if (action.equals("getShareData")) {
			String key = args.getString(0);
			getShareData(key, callbackContext);
			return true;
		 } 
		// Only the two set actions and unmatched actions reach this line, so the success is sent
		// before the posted write has run.
		callbackContext.success();
		return true;
	}
	 
 
	/**
	 * synchronized covers only posting the Runnable; the write itself runs later on the UI thread.
	 */
	public synchronized void setSharePreferences(final String fileName,
			final JSONObject data) {
		final CordovaInterface cordova = this.cordova;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = cordova.getActivity()
						.getSharedPreferences(fileName,
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				Iterator<?> keys =  data.keys();   
	            while ( keys.hasNext() ){   
	                String key = keys.next().toString();     
	                String value = "";
	                try {
	                	// If reading a value throws, the key is still stored, with an empty
	                	// string.
	                	value = data.getString(key);
					} catch (JSONException e) {
						e.printStackTrace();
					}  
	                Log.e("map", key + "===" + value);
	                editor.putString(key, value);
	                // Each key is committed as soon as it is put, so {"a":"1","b":"2"} produces
	                // two synchronous commits.
	                editor.commit(); 
	            } 
			}
		};
		this.cordova.getActivity().runOnUiThread(runnable);
	}

	public synchronized void getSharePreferences(final String fileName, final CallbackContext callbackContext) {
		final CordovaInterface cordova = this.cordova;
		Runnable runnable = new Runnable() {
			@Override
	        public void run() {
	        	SharedPreferences sp = cordova.getActivity()
						.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	        	// The unchecked cast assumes string values, which is what setSharePreferences
	        	// writes.
	        	Map<String, String> data = (Map<String, String>) sp.getAll();
	        	try {
	        		// Any exception while converting the map is returned to JavaScript as an error
	        		// carrying its message.
	        		JSONObject results = MapUtil.setJson(data);
	        		Log.e("getSharePreferences", data.toString());
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
	        }
	    };
	    this.cordova.getActivity().runOnUiThread(runnable);
	}

	public synchronized void deleteSharePreferences(final String fileName) {
		final CordovaInterface cordova = this.cordova;
		Runnable runnable = new Runnable() {
			@Override
	        public void run() {
	        	SharedPreferences sp = cordova.getActivity()
						.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = sp.edit();
	        	// Removes every key in the named file and commits synchronously.
	        	editor.clear();
	        	editor.commit(); 
	        }
	    };
	    this.cordova.getActivity().runOnUiThread(runnable);
	}
	
	public synchronized void setShareData(final JSONObject data) {
		final CordovaInterface cordova = this.cordova;
		Runnable runnable = new Runnable() {
			@Override
	        public void run() {
            	MarsBaseData.setShareData(data);
	        }
	    };
	    this.cordova.getActivity().runOnUiThread(runnable);
	}

	public synchronized void getShareData(final String key, final CallbackContext callbackContext) {
		final CordovaInterface cordova = this.cordova;
		Runnable runnable = new Runnable() {
			@Override
	        public void run() {
	        	String value = MarsBaseData.getShareData(key);
	        	try {
	        		// String.valueOf keeps this log call from failing on a null value.
	        		Log.e("value===", String.valueOf(value));
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, value));
				} catch (Exception e) {
					// A failure while sending is only printed, so the JavaScript side gets no
					// reply in that case.
					e.printStackTrace();
				}
	        }
	    };
	    this.cordova.getActivity().runOnUiThread(runnable);
	}
}
