/*
 * Hosts an InnerWebViewInFragment in a fragment and lets page JavaScript call Java methods.
 * onCreateView inflates the layout, lays a full-size background view over the web view, registers
 * a bridge object and loads any URL passed in the arguments. The load and history helpers all pass
 * the call to webView, so they need onCreateView to have run first. onMessage shows the background
 * when a page starts loading and hides it when the page finishes. Calls from JavaScript reach
 * exec, which uses reflection to find and call methods on the object given to
 * addJavascriptInterface.
 */
package platform.ryx.mars.expose;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import platform.ryx.R;
import platform.ryx.mars.cordova.InnerWebViewInFragment;
import platform.ryx.mars.frag.BaseFragment;

/**
 * Fragment中包含的WebView相关类
 * 
 */
public class MarsWebViewFrag extends BaseFragment {


	public InnerWebViewInFragment webView;
	private Object objJsCalled;
	Bundle bundle;
	private View _webView_background;

	public MarsWebViewFrag() {
		System.out.println("MarsWebViewFrag");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {


		// The layout is inflated through the inflater returned by prepareInflaterForCordova, not
		// the one passed in.
		LayoutInflater _inflater = prepareInflaterForCordova(inflater);

		View root = _inflater.inflate(R.layout._webviewfrag,
				container, false);

		webView = (InnerWebViewInFragment) root.findViewById(R.id.cordovaWebView);

		// Inflated with no parent and then added as a child of webView so it fills it; onMessage
		// later toggles its visibility.
		_webView_background = _inflater.inflate(R.layout._custom_webview_background, null);
		LinearLayout.LayoutParams relLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.addView(_webView_background, relLayoutParams);

		// 设置H5调用原生接口的对象名为"Sun_public"
		webView.addJavascriptInterface(new MarsWebViewInterface(getActivity(),this), "Sun_public");
		// Arguments are optional; when present, the "_loadUrl_extras" value is loaded at once, and
		// a missing key passes null to loadUrl.
		bundle = getArguments();
		if(bundle!=null) {
			String loadUrl = bundle.getString("_loadUrl_extras");
			webView.loadUrl(this, loadUrl);
		}

		return root;
	}
	public void loadUrl(String url) {
		webView.loadUrl(this, url);
	}
	public void loadData(String data, String mimeType, String encoding) {
		webView.loadData(this, data, mimeType, encoding);
	}

	/**
	 * Load the url into the webview.
	 *
	 * @param baseUrl
	 * @param data
	 * @param mimeType
	 * @param encoding
	 * @param historyUrl
	 */
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		webView.loadDataWithBaseURL(this, baseUrl, data, mimeType, encoding, historyUrl);
	}
	private final void loadUrl(BaseFragment framework, String url) {

	}
	public boolean backHistory()
	{
		return webView.backHistory();
	}
	public boolean startOfHistory()
	{
		return webView.startOfHistory();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Registers this fragment under "Sun" so that page calls go to exec, which calls methods on
	 * the stored object; exec needs this to have been called first.
	 */
	public void addJavascriptInterface(Object object) {
		objJsCalled = object;
		webView.addJavascriptInterface(this, "Sun");
	}

	/**
	 * Null or empty JSON becomes "{}". A non-empty callbackId first tries a public method(String,
	 * String), e.g. exec("getInfo", "", "cb1") calls getInfo("{}", "cb1") and returns null. If no
	 * such method exists, it falls back to getInfo("{}") and returns that method's String result.
	 * Access, argument and invocation errors are printed and return null.
	 */
	@JavascriptInterface
	public String exec(String methodName, String strInJson, String callbackId) {
		if(strInJson==null||strInJson.equals("")){
			strInJson = "{}";
		}
		System.out.println("methodName：："+methodName);
		if(callbackId!=null&&!callbackId.equals("")) {
			try {
				Class[] argsClass = new Class[2];
				for (int i = 0, j = argsClass.length; i < j; i++) {
					argsClass[i] = String.class;
				}
				Method method = objJsCalled.getClass().getMethod(methodName, argsClass);
				method.invoke(objJsCalled, strInJson, callbackId);
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				System.out.println("该js实现的java方法无法访问，请声明为public！");
				return null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				System.out.println("该js实现的java方法参数非标准json格式！");
				return null;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				System.out.println("该js实现的java方法调用异常！");
				return null;
			} catch (NoSuchMethodException noSuchMethodException) {
			}
		}
		// Reached without a callback, or when the two-argument method was not found; the method
		// must return a String or the cast fails.
		try {
			Method method = objJsCalled.getClass().getMethod(methodName, String.class);
			String result = (String) method.invoke(objJsCalled, strInJson);
			System.out.println("result：："+result);
			return result;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			System.out.println("该js实现的java方法无法访问，请声明为public！");
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			System.out.println("该js实现的java方法参数非标准json格式！");
			return null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			System.out.println("该js实现的java方法调用异常！");
			return null;
		} catch (NoSuchMethodException noSuchMethodException) {
		}
		// Only reached when neither signature exists on the stored object.
		System.out.println("没有找到该js实现的java方法2222 : " + methodName);
		return null;
	}
	/**
	 * Runs script by loading a "javascript:" URL through the same path as page loads.
	 */
	public void callJavaScript(final String js) {
		loadUrl("javascript:"+js);
	}


	public void clearWebHistory()
	{
		webView.clearHistory();
	}

	@Override
	public boolean onKeyDownPressed() {
		return false;
	}


	@Override
	public Object onMessage(String message, Object data) {
		if(message.equals("onPageStarted"))
		{
			// The background covers the web view while a page loads.
			_webView_background.setVisibility(View.VISIBLE);
		}
		else if(message.equals("onPageFinished"))
		{
			// INVISIBLE hides the background but keeps its space in the layout; the message is
			// still passed to the base class afterwards.
			_webView_background.setVisibility(View.INVISIBLE);
		}
		return super.onMessage(message, data);
	}

}
