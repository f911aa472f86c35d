/*
 * Handles three Cordova actions for moving between activities. popActivity starts the activity
 * class named in args[0]. pushActivity finishes the current activity on the UI thread after
 * destroying its web view. startNavActivity starts a named class, or MarsFullScreenWebWindow, with
 * title, URL and delegate extras. Both start actions use request code 1 and answer with a kept
 * NO_RESULT followed by a success message. Unknown actions fall through and return true without
 * touching the callback.
 */
package platform.ryx.mars.cordova.plugin;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import platform.ryx.mars.expose.MarsFullScreenWebWindow;

/**
 * 打开新的js 交互
 */
public class CallActivityPlugin extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("popActivity")) {
			// args[0] must be a fully qualified class name; a failed lookup or launch is caught,
			// printed and returns false to Cordova.
			try {
				// 获取宿主类  
				Class<?> hostClass = Class.forName(args.getString(0));  
				// 跳转到新的Activity  
				Intent intent = new Intent().setClass(this.cordova.getActivity(), hostClass);
				this.cordova.startActivityForResult(this, intent, 1);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
				callbackContext.success("success");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else if (action.equals("pushActivity")) {
			final CordovaInterface cordova = this.cordova;
			Runnable runnable = new Runnable() {
				@Override
		        public void run() {
		            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
					callbackContext.success("success");
					// The replies are sent before handleDestroy and finish run, in that order, all
					// inside the posted Runnable.
					CallActivityPlugin.this.webView.handleDestroy();
					cordova.getActivity().finish(); 
		        }
		    };
		    // Only the work is posted to the UI thread, so execute returns true before the
		    // activity has finished.
		    this.cordova.getActivity().runOnUiThread(runnable);
		} else if (action.equals("startNavActivity")) {
			try {
				// An empty args[0] selects MarsFullScreenWebWindow. args[1] is the title, args[2]
				// the URL extra and args[3] the delegate extra, so four entries are required; a
				// missing one makes getString throw, which returns false.
				Intent intent = new Intent().setClass(
						this.cordova.getActivity(),
						args.getString(0).isEmpty() ?
								MarsFullScreenWebWindow.class : Class.forName(args.getString(0)));
				intent.putExtra("_loadUrl_extras", args.getString(2));
				// The remaining extras are fixed: no native title, empty texts and colours, and
				// drawable id 1.
				intent.putExtra("_json_params", "");
				intent.putExtra("_bShowNativeTitle", false);
				intent.putExtra("_rtnBtnText", "");
				intent.putExtra("_rtnBtnTextColor", "");
				intent.putExtra("_rtnBtnResDrawableId", 1);
				intent.putExtra("_titleText", args.getString(1));
				intent.putExtra("_titleColor", "");
				intent.putExtra("_marsFullScreenWebWindowBaseDelegate", args.getString(3));
				this.cordova.startActivityForResult(this, intent, 1);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
				callbackContext.success("success");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK with a non-null intent reaches the change01 lookup; every other result
		// code does nothing.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (intent != null) {
				intent.getStringExtra("change01");
			}
			break;
		default:
			break;
		}
	}
}
