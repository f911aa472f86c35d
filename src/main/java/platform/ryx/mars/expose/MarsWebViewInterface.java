/*
 * Gives page script native calls through @JavascriptInterface methods: storing and reading shared
 * data and preferences, driving a shared loading dialog, showing toasts, clearing web history and
 * starting a QR scan. These calls arrive off the UI thread, so anything that touches the web view
 * or the dialog is posted to the main looper. A scan stores the caller's callback id, registers a
 * broadcast receiver once and starts MarsCaptureActivity. When a SCAN_RESULT broadcast arrives,
 * the receiver packs status and scanResult into JSON, and callJavaScript hands it to Sun._exec
 * with that id.
 */
package platform.ryx.mars.expose;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import platform.ryx.mars.expose.util.MarsBaseData;
import platform.ryx.mars.expose.util.MarsBaseSharedPreferences;
import platform.ryx.mars.expose.widget.MarsCustomProgressDialog;

/**
 * H5调用原生接口的实现
 *
 */
public class MarsWebViewInterface {
    private Activity _activity;
    private MarsWebViewFrag _webViewFrag;
    /**
     * Created once in the constructor and reused by every show and dismiss, so a message set by
     * showLoading(message) stays for later plain showLoading calls.
     */
    private MarsCustomProgressDialog _progressDialog;

    /**
     * webviewfrag must not be null: the log line calls toString on it before anything is stored.
     */
    public MarsWebViewInterface(Activity activity, MarsWebViewFrag webviewfrag) {
        Log.e("MarsWebViewInterface", webviewfrag.toString()+"--------"+ webviewfrag.getClass().toString());
        _activity = activity;

        _webViewFrag = webviewfrag;

        _progressDialog = MarsCustomProgressDialog.createDialog(_activity);


    }

    /**
     * Builds Sun._exec('data','id') and runs it in the page. Backslashes are doubled before quotes
     * are escaped; in the other order, the backslash added before each quote would itself be
     * doubled and leave the quote unescaped. Example: a'b\c becomes a\'b\\c. The callback id is
     * inserted as is.
     */
    private void callJavaScript(String dataStr, String callbackId) {
        // 转义反斜杠和单引号，防止数据跳出js字符串字面量
        String escapedData = dataStr.replace("\\", "\\\\").replace("'", "\\'");
        final String javascript = "Sun._exec('" + escapedData + "','" + callbackId + "')";
        System.out.println(javascript);

        // The web view may only be touched on the main thread, so the evaluation is posted there
        // and runs after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _webViewFrag.callJavaScript(javascript);
            }
        });
    }

    //注意js的参数可以直接是json传，这样就可以不用字符串加引号

    /**
     * 设置app全局变量（存缓存）
     *
     * @param data json对象的键值对，如：{mark:1,token:"as2328323k2k"},
     */
    @JavascriptInterface
    public void setShareData(String data) {
        Log.e("data====", data);
        // Invalid JSON only prints a stack trace; nothing is stored and the script gets no error.
        try {
            JSONObject args = new JSONObject(data);
            MarsBaseData.setShareData(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取app全局变量（与设置缓存配套）
     *
     * @param key 就是设置时的key，如Token, ShopID
     * @return 返回相应数据的值
     */
    @JavascriptInterface
    public String getShareData(String key) {
        Log.e("getShareData====", key);
        return MarsBaseData.getShareData(key);
    }

    /**
     * 设置本地文件单例键值对
     *
     * @param fileName 文件名(使用项目包名)
     * @param data     json对象的键值对，如：{mark:1,token:"as2328323k2k"},
     */
    @JavascriptInterface
    public void setSharePreferences(String fileName, String data) {
        Log.e("fileName====", fileName);
        Log.e("data====", data);
        try {
            JSONObject args = new JSONObject(data);
            MarsBaseSharedPreferences.setSharePreferences(fileName, args, _activity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取本地文件单例键值对（与设置本地缓存配套）
     *
     * @param fileName 就是设置本地缓存的文件名
     * @return result 是json对象，里面是一个键值对数组
     */
    @JavascriptInterface
    public String getSharePreferences(String fileName) {
        Log.e("fileName====", fileName);
        Log.e("getSharePreferences====", "一个参数");
        JSONObject results = MarsBaseSharedPreferences.getSharePreferences(fileName, _activity);
        Log.e("result====", results.toString());
        return results.toString();
    }

    /**
     * 获取本地文件单例键值对（与设置本地缓存配套）
     *
     * @param fileName .        文件名
     * @param key      .        键名
     * @return .        相应的内容
     */
    @JavascriptInterface
    public String getSharePreferences(String fileName, String key) {

        Log.e("fileName====", fileName);
        Log.e("key====", key);
        String result = MarsBaseSharedPreferences.getSharePreferences(fileName, key, _activity);
        Log.e("result====", result);
        return result;
    }

    /**
     * 删除本地文件单例键值对
     *
     * @param fileName 文件名
     */
    @JavascriptInterface
    public void deleteSharePreferences(String fileName) {


        MarsBaseSharedPreferences.deleteSharePreferences(fileName, _activity);
    }

    /**
     * 清除web历史
     */
    @JavascriptInterface
    public void clearHistory() {
        // Posted because clearing history touches the web view, which belongs to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _webViewFrag.clearWebHistory();
            }
        });
    }

    /**
     * 显示加载中菊花
     */
    @JavascriptInterface
    public void showLoading() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _progressDialog.show();
            }
        });
    }

    /**
     * 显示加载中菊花,附带提示消息
     */
    @JavascriptInterface
    public void showLoading(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null or empty message keeps whatever text the shared dialog already has
                // instead of clearing it.
                if (message == null || message.isEmpty())
                    _progressDialog.show();
                else {
                    _progressDialog.setMessage(message);
                    _progressDialog.show();
                }
            }
        });
    }

    /**
     * 取消加载中菊花
     */
    @JavascriptInterface
    public void dismissLoading() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Guarded so that a dismiss with no dialog showing, such as a repeated call, does
                // nothing.
                if (_progressDialog != null && _progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 显示toast消息
     *
     * @param message  消息
     * @param interval 时间长度
     */
    @JavascriptInterface
    public void showToast(final String message, final int interval) {
        // interval goes straight to Toast.makeText as its duration, so script must pass one of the
        // Toast length constants (0 short, 1 long).
        Toast.makeText(_activity, message, interval).show();

    }

    /**
     * HTTP POST请求（当前为空实现）
     *
     * @param baseUrl    请求地址
     * @param dataJsonStr json字符串
     * @param callBackId 回调id
     */
    @JavascriptInterface
    public void httpPost(final String baseUrl, final String dataJsonStr, final String callBackId) {
    }

    /**
     * HTTP GET请求（当前为空实现）
     *
     * @param baseUrl    请求地址
     * @param dataJsonStr json字符串
     * @param callBackId 回调id
     */
    @JavascriptInterface
    public void httpGet(final String baseUrl, final String dataJsonStr, final String callBackId) {
    }

    /**
     * Only the latest id is kept: a second scan before a result overwrites it, and it is not
     * cleared after a result, so any later broadcast also goes to it.
     */
    String _ScanCallBackId;
    ScanActivityReceiver receiver;

    /**
     * 二维码扫描
     */
    @JavascriptInterface
    public void marScanning(String callBackId) {
        _ScanCallBackId = callBackId;
        // The receiver is registered on the first scan and reused by every scan that follows.
        if (receiver == null) {
            receiver = new ScanActivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SCAN_RESULT");// 只有持有相同的action的接受者才能接收此广播
            _activity.registerReceiver(receiver, intentFilter);


        }

        Intent intent = new Intent(_activity, MarsCaptureActivity.class);
        _activity.startActivity(intent);


    }

    /**
     * Turns a scan broadcast into a script callback, reading the status and scanResult extras and
     * forwarding both unchanged.
     */
    private class ScanActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCAN_RESULT")) {
                Bundle bundle = intent.getExtras();
                String status = bundle.getString("status");
                String scanResult = bundle.getString("scanResult");
                // Status "1" and any other value are handled alike here; both only log, and the
                // script reads the meaning from status.
                if (status.equals("1")) {
                    Log.e("扫描结果==", scanResult);
                } else {//失败
                    Log.e("扫描结果==", scanResult);
                }
                // Without a stored id the result is only logged. Example: status "1" and
                // scanResult "abc" yield {"status":"1","scanResult":"abc"}, which is passed to
                // Sun._exec with the stored id.
                if (_ScanCallBackId != null) {
                    //回调传值给js
                    JSONObject callBackObject = new JSONObject();
                    try {

                        callBackObject.put("status", status);
                        callBackObject.put("scanResult", scanResult);
                        callJavaScript(callBackObject.toString(), _ScanCallBackId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
