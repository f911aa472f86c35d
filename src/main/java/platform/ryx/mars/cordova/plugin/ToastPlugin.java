/*
 * For the showToast action, shows a native toast with the message and duration passed from
 * JavaScript, posted to the UI thread.
 */
package platform.ryx.mars.cordova.plugin;

import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ToastPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.e("ToastPlugin", "showToast"); 
		if ("showToast".equals(action)) {
			// 获取参数：正文和时长
			// 这里会抛出json异常
			String message = args.getString(0);
			// args[1] is passed to Toast.makeText as the duration; a missing or non-numeric value
			// throws JSONException out of execute before success is sent.
			int length = args.getInt(1);
			// 执行
			showToast(message, length);

		}

		// 总是成功的发回结果
		callbackContext.success();

		return true;
	}

	private void showToast(final String message, final int length) {
		final CordovaInterface cordova = this.cordova;
		// 在UI线程中显示
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						cordova.getActivity(),
						// 正文
						message,
						// 时长
						length
						// 最后显示
						).show();
			}
		});
	}
}
