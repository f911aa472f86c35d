/*
 * Base for delegates that the page calls into. The window creates a subclass by name and binds
 * itself through the package-private setter before handing the delegate to the page. Subclasses
 * reach the web view and the window's fragment stack through the helpers here.
 */
package platform.ryx.mars.expose;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import platform.ryx.R;

/**
 * 全屏网页窗口中前端网页到原生的交互协议基类：网页通过"Sun"对象调用其子类的public方法。
 * 子类必须有无参构造函数，由MarsFullScreenWebWindow按类名创建并绑定。
 */
public class MarsFullScreenWebWindowBaseDelegate {
	private MarsFullScreenWebWindow marsFullScreenWebWindow;

	void bindMarsFullScreenWebWindow(MarsFullScreenWebWindow window) {
		marsFullScreenWebWindow = window;
	}

	/**
	 * 取绑定的全屏网页窗口
	 */
	public MarsFullScreenWebWindow getMarsFullScreenWebWindow() {
		return marsFullScreenWebWindow;
	}

	/**
	 * 在窗口的网页中执行js
	 */
	public void callJavaScript(String js) {
		// Requires the window to be bound first; the window binds right after creating the
		// delegate.
		marsFullScreenWebWindow.getWebViewFrag().callJavaScript(js);
	}

	/**
	 * 在窗口的网页之上全屏添加Fragment（进栈，返回键可退出）
	 */
	public Fragment addFragmentFullScreen(Class fragClass, Bundle bundle) {
		return marsFullScreenWebWindow.addFragment(R.id._fullScreenWebWindowRoot, fragClass, bundle);
	}

	/**
	 * 窗口startActivityForResult的结果
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
