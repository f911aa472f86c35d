/*
 * Takes its Context behaviour from the wrapped activity, while every Cordova call is forwarded
 * unchanged to the one fragment given at construction. That fragment receives results and
 * callbacks, answers messages and supplies the thread pool.
 */
package platform.ryx.mars.cordova;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

import platform.ryx.mars.frag.BaseFragment;

/**
 * 包装Activity的Context，同时作为CordovaInterface把调用转交给所在的BaseFragment。
 * 用它inflate出的InnerWebViewInFragment由此找到自己的Cordova宿主。
 */
public class CordovaContext extends ContextWrapper implements CordovaInterface {
	private BaseFragment fragment;

	public CordovaContext(Activity activity, BaseFragment fragment) {
		super(activity);
		this.fragment = fragment;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		fragment.startActivityForResult(command, intent, requestCode);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		fragment.setActivityResultCallback(plugin);
	}

	@Override
	public Activity getActivity() {
		// Returns the fragment's activity, not the activity passed to the constructor.
		return fragment.getActivity();
	}

	@Override
	public Object onMessage(String id, Object data) {
		return fragment.onMessage(id, data);
	}

	@Override
	public ExecutorService getThreadPool() {
		return fragment.getThreadPool();
	}
}
