/*
 * Keeps two lazily created, shared async HTTP clients with a 45-second timeout and routes get and
 * post through the plain one. getHttpsClient builds the second client with ports and keystore
 * arguments passed to its constructor. getStringResult turns response bytes into a String, giving
 * "" for null.
 */
package com.ralnonia.custservice.utils;

import android.support.annotation.Nullable;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.net.RYXAsyncHttpClient;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;

public class HttpUtil {

    /**
     * Created on first use and then reused by every later call.
     */
    private static RYXAsyncHttpClient client = null;
    private static RYXAsyncHttpClient httpsClient = null;

    public static RYXAsyncHttpClient getHttpClient() {

        if (client == null) {
            client = new RYXAsyncHttpClient();
            // 45 * 1000 ms is 45 seconds, set once when the client is created.
            client.setTimeout(45 * 1000);
        }
        return client;
    }

    /**
     * post and get never use this client; only direct callers of getHttpsClient get it.
     */
    public static RYXAsyncHttpClient getHttpsClient(){
        if (httpsClient == null) {
            httpsClient = new RYXAsyncHttpClient(80,443, "ca.bks", "SERVER_KEYSTORE_PASSWORD", "client1.bks", "CLIENT_KEYSTORE_PASSWORD");
            httpsClient.setTimeout(45 * 1000);
        }
        return httpsClient;
    }

    public static void post(String url, RequestParams params, RYXAsyncHttpResponseHandler responseHandler) {
        getHttpClient().post(url, params, responseHandler);
    }

    /**
     * params may be null, as AppUpdateUtil.checkVersion passes.
     */
    public static void get(String url, @Nullable RequestParams params, RYXAsyncHttpResponseHandler responseHandler) {
        getHttpClient().get(url, params, responseHandler);
    }

    //把byte[]转换为string
    public static String getStringResult(byte[] bytes) {

        String result = "";
        if (bytes != null) {

            try {
                // Decodes with the platform default charset, which is UTF-8 on Android; null input
                // keeps the empty result.
                result = new String(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
