/*
 * Static helpers that forward POST requests to HTTP.post, naming a method to be called back on the
 * given object and an optional service flag. The short overloads pass "getNetData" as that method
 * name and null as the flag. The double-verify variants also pass fixed port numbers, keystore
 * file names and password strings for mutual HTTPS.
 */
package platform.ryx.mars.expose;

import com.loopj.android.http.RequestParams;

import platform.ryx.mars.net.HTTP;

/**
 * 包含网络和数据相关的工具方法
 *
 */
public class MarsUtil {
    /**
     * 请求消息：正在联网中...
     */
    public static final int HTTP_START = 1;
    /**
     * 请求消息：成功
     */
    public static final int HTTP_SUCCESS = 2;
    /**
     * 请求消息：失败
     */
    public static final int HTTP_FAILURE = 3;
    /**
     * 请求消息：结束
     */
    public static final int HTTP_FINISH = 4;
    /**
     * 请求消息：进度
     */
    public static final int HTTP_PROGRESS = 5;

    public static void post(String baseUrl, RequestParams params, Object object, String getMessageToName, String serviceFlag) {
        HTTP.post(baseUrl, params, object, getMessageToName, serviceFlag);
    }
    public static void post(String baseUrl, RequestParams params, Object object){
        HTTP.post(baseUrl, params, object, "getNetData", null);
    }

    /**
     * Forwards like post, plus two port numbers and the server and client keystore names and
     * passwords that the longer HTTP.post overload takes.
     */
    public static void postByHttpsDoubleVerify(String baseUrl, RequestParams params, Object object, String getMessageToName, String serviceFlag) {
        HTTP.post(baseUrl, params, object, getMessageToName, serviceFlag,80,443,"ca.bks","SERVER_KEYSTORE_PASSWORD","client1.bks","CLIENT_KEYSTORE_PASSWORD");
    }
    public static void postByHttpsDoubleVerify(String baseUrl, RequestParams params, Object object) {
        HTTP.post(baseUrl, params, object, "getNetData", null,80,443,"ca.bks","SERVER_KEYSTORE_PASSWORD","client1.bks","CLIENT_KEYSTORE_PASSWORD");
    }

}
