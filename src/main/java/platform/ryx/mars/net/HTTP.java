/*
 * Sends form POSTs through the loopj async client and reports each stage of a request by calling a
 * public method on a caller-supplied object with an android.os.Message. Plain posts share one
 * static client. The HTTPS overload builds a fresh client per call, using a scheme registry from
 * getSchemeRegistry that loads a trust store and a client key store from assets through loadBks.
 * Each request gets its own MessageResponseHandler, which turns every loopj callback into one
 * Message via sendToTarget. loadBks reads SysConst.globalContext, so that context must be set
 * before any HTTPS post.
 */
package platform.ryx.mars.net;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;

import org.apache.http.Header;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

import platform.ryx.mars.expose.MarsUtil;
import platform.ryx.mars.frag.SysConst;

/**
 * 网络请求：用loopj异步POST，并把请求的每一步以Message的形式反射回调给调用者的指定方法
 * （public void methodName(android.os.Message msg)）。
 * msg.what为MarsUtil.HTTP_START/HTTP_PROGRESS/HTTP_SUCCESS/HTTP_FAILURE/HTTP_FINISH，
 * msg.obj为返回的文本（失败时为错误内容），msg.getData()中"serviceFlag"为调用者传入的业务标识。
 */
public class HTTP {
	private static final String TAG = "HTTP";

	/**
	 * Shared by every plain post, so any setting applied to it affects all of them.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * HTTP POST
	 */
	public static void post(String url, RequestParams params, Object target, String methodName, String serviceFlag) {
		client.post(url, params, new MessageResponseHandler(target, methodName, serviceFlag));
	}

	/**
	 * HTTPS POST，双向证书验证
	 * @param caBksName 信任的CA证书库（assets中的BKS文件名）
	 * @param clientBksName 客户端证书库（assets中的BKS文件名）
	 */
	public static void post(String url, RequestParams params, Object target, String methodName, String serviceFlag,
							int httpPort, int httpsPort,
							String caBksName, String caPwd, String clientBksName, String clientPwd) {
		// A new client per call keeps the two-way TLS registry out of the shared plain client.
		AsyncHttpClient httpsClient = new AsyncHttpClient(
				getSchemeRegistry(httpPort, httpsPort, caBksName, caPwd, clientBksName, clientPwd));
		httpsClient.post(url, params, new MessageResponseHandler(target, methodName, serviceFlag));
	}

	/**
	 * 生成http/https的SchemeRegistry：https使用assets中的CA证书库和客户端证书库（BKS）做双向验证
	 */
	public static SchemeRegistry getSchemeRegistry(int httpPort, int httpsPort,
												   String caBksFileName, String caBksPwd,
												   String clientBksFileName, String clientBksPwd) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
		// If either store fails to load, the error is only logged and the returned registry holds
		// just the http scheme.
		try {
			KeyStore trustStore = loadBks(caBksFileName, caBksPwd);
			KeyStore keyStore = loadBks(clientBksFileName, clientBksPwd);
			// The client store's password both opens the store and unlocks its private key, so the
			// two must be the same.
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(keyStore, clientBksPwd, trustStore);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, httpsPort));
		} catch (Exception e) {
			Log.e(TAG, "https证书加载失败", e);
		}
		return schemeRegistry;
	}

	private static KeyStore loadBks(String fileName, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("BKS");
		// A missing asset throws here, and the exception lands in getSchemeRegistry's catch.
		InputStream in = SysConst.globalContext.getAssets().open(fileName);
		try {
			keyStore.load(in, password.toCharArray());
		} finally {
			// Closed in finally so the stream is released even when load throws on a wrong
			// password or format; a close failure is only printed.
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return keyStore;
	}

	/**
	 * 把loopj的回调转成Message，反射调用目标对象的方法
	 */
	private static class MessageResponseHandler extends AsyncHttpResponseHandler {
		private Object target;
		private String methodName;
		private String serviceFlag;

		MessageResponseHandler(Object target, String methodName, String serviceFlag) {
			this.target = target;
			this.methodName = methodName;
			this.serviceFlag = serviceFlag;
		}

		@Override
		public void onStart() {
			sendToTarget(MarsUtil.HTTP_START, null, 0, 0);
		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			// arg1 carries the bytes written so far and arg2 the total size.
			sendToTarget(MarsUtil.HTTP_PROGRESS, null, bytesWritten, totalSize);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			sendToTarget(MarsUtil.HTTP_SUCCESS, content, 0, 0);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, String content) {
			// The Message carries the response body when there is one, otherwise the error's text.
			sendToTarget(MarsUtil.HTTP_FAILURE, content != null ? content : String.valueOf(error), 0, 0);
		}

		@Override
		public void onFinish() {
			sendToTarget(MarsUtil.HTTP_FINISH, null, 0, 0);
		}

		private void sendToTarget(int what, Object obj, int arg1, int arg2) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = obj;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			Bundle data = new Bundle();
			data.putString("serviceFlag", serviceFlag);
			msg.setData(data);
			try {
				// getMethod finds only public methods, inherited ones included, whose single
				// parameter is exactly Message; a missing method or an exception thrown inside the
				// callback is logged and not passed on.
				Method method = target.getClass().getMethod(methodName, Message.class);
				method.invoke(target, msg);
			} catch (Exception e) {
				Log.e(TAG, "回调" + target.getClass().getName() + "." + methodName + "(Message)失败", e);
			}
		}
	}
}
