package platform.ryx.mars.cordova;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import org.apache.cordova.CordovaWebView;

import platform.ryx.mars.frag.BaseFragment;

/**
 * cordova的fragment的方法
 *
 */
public class InnerWebViewInFragment extends CordovaWebView {
	public InnerWebViewInFragment(Context context) {
		super(context);
	}
	public InnerWebViewInFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@SuppressWarnings("deprecation")
	@Deprecated
	public InnerWebViewInFragment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Deprecated
	public InnerWebViewInFragment(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	private String init(BaseFragment thisFrag, String url) {
		if (thisFrag.getCordovaWebView() == null) {
			thisFrag.setCordovaWebView(this);
		}
		return (url != null && !url.startsWith("http") &&  !url.startsWith("file") &&  !url.startsWith("javascript")) ? "http://" + url : url;
	}

	public void loadUrl(BaseFragment thisFrag, String url) {
		super.loadUrl(init(thisFrag, url));
	}
	// 不带 fragment 的调用被忽略
	@Override
	@Deprecated
	public void loadUrl(String url) {

	}

	/**
	 * 加载链接到web 视图
	 * @param thisFrag
	 * @param url
	 */
	public void loadUrlIntoView(BaseFragment thisFrag, String url) {
		super.loadUrlIntoView(init(thisFrag, url));
	}

	/**
	 * 加载链接到web 视图
	 * @param url
	 */
	@Override
	@Deprecated
	public void loadUrlIntoView(String url) {
		// Loads the URL as given, with no fragment binding and no prefixing, unlike the fragment
		// overload.
		super.loadUrlIntoView(url);
	}
	/**
	 * 加载链接到web 视图
	 * @param thisFrag
	 * @param url
	 * @param recreatePlugins
	 */
	public void loadUrlIntoView(BaseFragment thisFrag, String url, boolean recreatePlugins) {
		super.loadUrlIntoView(init(thisFrag, url), recreatePlugins);
	}
	/**
	 * 加载链接到web 视图
	 * @param url
	 * @param recreatePlugins
	 */
	@Override
	@Deprecated
	public void loadUrlIntoView(String url, boolean recreatePlugins) {
		// Same as above: the URL is neither bound to a fragment nor prefixed.
		super.loadUrlIntoView(url, recreatePlugins);
	}

	public void loadData(BaseFragment thisFrag, String data, String mimeType, String encoding) {
		// Binds the fragment as init does; the data is passed through untouched since there is no
		// URL to prefix.
		if (thisFrag.getCordovaWebView() == null) {
			thisFrag.setCordovaWebView(this);
		}
		super.loadData(data, mimeType, encoding);
	}

	/**
	 * 加载数据到web 视图
	 * @param data
	 * @param mimeType
	 * @param encoding
	 */
	@Override
	@Deprecated
	public void loadData(String data, String mimeType, String encoding) {

	}
	/**
	 * 加载数据到web 视图
	 * @param thisFrag
	 * @param baseUrl
	 * @param data
	 * @param mimeType
	 * @param encoding
	 * @param historyUrl
	 */
	public void loadDataWithBaseURL(BaseFragment thisFrag, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// Only the base URL is prefixed; historyUrl is passed as given.
		super.loadDataWithBaseURL(init(thisFrag, baseUrl), data, mimeType, encoding, historyUrl);
	}
	/**
	 * 加载数据到web 视图
	 * @param baseUrl
	 * @param data
	 * @param mimeType
	 * @param encoding
	 * @param historyUrl
	 */
	@Override
	@Deprecated
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

	}
}
