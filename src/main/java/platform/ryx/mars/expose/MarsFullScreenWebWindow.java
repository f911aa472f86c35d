/*
 * Hosts one web view fragment full screen, optionally under a native title bar configured from
 * intent extras, and plugs in a delegate class named in the intent. onCreate builds the title bar,
 * restores or adds the fragment, and creates the delegate. onStart later hands the delegate to the
 * page once the fragment's web view exists. Activity results not meant for fragments go to the
 * delegate. The back key unwinds stacked fragments first, then web history, and finally closes the
 * window.
 */
package platform.ryx.mars.expose;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import platform.ryx.R;
import platform.ryx.mars.frag.BaseFragment;

/**
 * 全屏网页窗口：MarsWebViewFrag全屏显示网页，可选原生标题栏，
 * 并按类名创建交互协议对象(MarsFullScreenWebWindowBaseDelegate)作为网页的"Sun"对象。
 */
public class MarsFullScreenWebWindow extends MarsBaseActivity {
	private final static String TAG = "MarsFullScreenWebWindow";
	private final static String WEBVIEW_FRAG_TAG = "_marsFullScreenWebViewFrag";

	private MarsWebViewFrag webViewFrag;
	private MarsFullScreenWebWindowBaseDelegate delegate;
	private boolean delegateHanded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout._fullscreen_webwindow);

		Intent intent = getIntent();
		initTitleBar(intent);

		// 网页Fragment（重建时由FragmentManager恢复）
		FragmentManager fm = getSupportFragmentManager();
		// Looking up the tag first lets a recreated activity reuse the restored fragment instead
		// of stacking a second one. In that case its arguments come from saved state, not from
		// this intent.
		webViewFrag = (MarsWebViewFrag) fm.findFragmentByTag(WEBVIEW_FRAG_TAG);
		if (webViewFrag == null) {
			webViewFrag = new MarsWebViewFrag();
			Bundle args = new Bundle();
			args.putString("_loadUrl_extras", intent.getStringExtra("_loadUrl_extras"));
			args.putString("_json_params", intent.getStringExtra("_json_params"));
			webViewFrag.setArguments(args);
			fm.beginTransaction().add(R.id._fullScreenWebWindowWebContent, webViewFrag, WEBVIEW_FRAG_TAG).commit();
			// Runs the add at once instead of on a later pass of the main loop.
			fm.executePendingTransactions();
		}

		// 交互协议对象
		String delegateClassName = intent.getStringExtra("_marsFullScreenWebWindowBaseDelegate");
		if (!TextUtils.isEmpty(delegateClassName)) {
			try {
				// The class needs a public no-argument constructor and must extend the delegate
				// base. A missing class, a failing constructor or a wrong type is logged and
				// leaves delegate null, and the window then runs without a page interface.
				delegate = (MarsFullScreenWebWindowBaseDelegate) Class.forName(delegateClassName).newInstance();
				delegate.bindMarsFullScreenWebWindow(this);
			} catch (Exception e) {
				Log.e(TAG, "交互协议类创建失败：" + delegateClassName, e);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fragment的视图(WebView)在Activity的onStart中才创建，此后再把交互协议对象交给网页
		if (delegate != null && !delegateHanded && webViewFrag.webView != null) {
			webViewFrag.addJavascriptInterface(delegate);
			delegateHanded = true;
		}
	}

	/**
	 * 原生标题栏：返回按钮（文字、颜色、图片）关闭窗口，标题文字及颜色
	 */
	private void initTitleBar(Intent intent) {
		View titleBar = findViewById(R.id._fullScreenWebWindowTitleBar);
		if (!intent.getBooleanExtra("_bShowNativeTitle", false)) {
			titleBar.setVisibility(View.GONE);
			return;
		}
		titleBar.setVisibility(View.VISIBLE);

		Button rtnBtn = (Button) findViewById(R.id._fullScreenWebWindowRtnBtn);
		rtnBtn.setText(intent.getStringExtra("_rtnBtnText"));
		setTextColor(rtnBtn, intent.getStringExtra("_rtnBtnTextColor"));
		// Zero, the default when the extra is absent, leaves the button without an image.
		int rtnBtnResDrawableId = intent.getIntExtra("_rtnBtnResDrawableId", 0);
		if (rtnBtnResDrawableId != 0) {
			rtnBtn.setCompoundDrawablesWithIntrinsicBounds(rtnBtnResDrawableId, 0, 0, 0);
		}
		rtnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id._fullScreenWebWindowTitle);
		title.setText(intent.getStringExtra("_titleText"));
		setTextColor(title, intent.getStringExtra("_titleColor"));
	}

	private void setTextColor(TextView textView, String color) {
		// An empty or absent colour keeps the layout's colour. An unparsable string such as "red1"
		// is logged and ignored instead of throwing.
		if (TextUtils.isEmpty(color)) {
			return;
		}
		try {
			textView.setTextColor(Color.parseColor(color));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "颜色格式错误：" + color);
		}
	}

	MarsWebViewFrag getWebViewFrag() {
		return webViewFrag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 高16位非0的是Fragment发起的请求，已由FragmentActivity交给对应的Fragment
		if (delegate != null && (requestCode >> 16) == 0) {
			delegate.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 返回键：先交给网页之上的Fragment处理（未处理则退出该Fragment），否则网页后退，不能后退则关闭窗口
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		int backStackCount = fm.getBackStackEntryCount();
		if (backStackCount > 0) {
			Fragment topFrag = fm.findFragmentById(R.id._fullScreenWebWindowRoot);
			if (topFrag instanceof BaseFragment && ((BaseFragment) topFrag).onKeyDownPressed()) {
				return;
			}
			// Fragment自己可能已退栈，未退栈时由窗口退出它
			fm.executePendingTransactions();
			if (fm.getBackStackEntryCount() == backStackCount) {
				fm.popBackStack();
			}
			return;
		}
		// Reached only when no fragment is stacked; true means the page went back a step and the
		// window stays open.
		if (webViewFrag.backHistory()) {
			return;
		}
		finish();
	}
}
