/*
 * A FragmentActivity base that either runs as itself or forwards its view calls to another
 * Activity passed to setProxy. onCreate reads mFrom from the saved state; only in FROM_INTERNAL
 * mode does it call super.onCreate and point mProxyActivity at itself. setContentView,
 * addContentView and findViewById then go to super when mProxyActivity is this, otherwise to the
 * proxy. It also stacks fragments with slide animations, toggles a loading dialog that onCreate
 * creates, and packs parameters into an Intent that opens MarsFullScreenWebWindow.
 */
package platform.ryx.mars.act;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import platform.ryx.R;
import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.expose.widget.MarsCustomProgressDialog;

public class BaseActivity extends FragmentActivity {
    private final static String TAG = "Client-BaseActivity";
	private MarsCustomProgressDialog _progressDialog;

    // 以ProxyActivity为基准区分加载方式
    public final static int FROM_INTERNAL = 0;
    public final static int FROM_EXTERNAL = 1;

    /**
     * Bundle key under which onCreate reads mFrom from the saved state; when the key is absent,
     * getInt falls back to FROM_INTERNAL.
     */
    public final static String FROM = "extra.from";
    // 目标类名
    public final static String EXTRA_CLASS = "extra.class";
    // 代理的dex path
    public final static String EXTRA_DEX_PATH = "extra.dex.path";

    /**
     * PluginItem代表了一个Plugin实例
     */
    public static class PluginItem {
        public PackageInfo packageInfo;
        public String pluginPath;

    }

    /**
     * Passes a null bundle, so the new fragment gets no arguments.
     */
    public void addFragment(int fragmentContainerResId, Class toFragClass) {
        addFragment(fragmentContainerResId, toFragClass, null);
    }
    /**
     * Builds the fragment through its no-argument constructor and adds it on top of the container,
     * so the previous fragment stays underneath. addToBackStack lets Back pop it with the reverse
     * animations. If reflection fails, nothing is committed and null is returned.
     */
    public Fragment addFragment(int fragmentContainerResId,Class toFragClass,Bundle bundle) {
        Fragment toFrag = null;
        try {
            toFrag = (Fragment) toFragClass.newInstance();
            if (bundle != null) {
                toFrag.setArguments(bundle);
            }
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Order is enter, exit, popEnter, popExit: a push slides left and a pop slides right.
            ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,R.anim.slide_right_in, R.anim.slide_right_out);
            // The tag is Class.toString(), which carries the "class " prefix, e.g. "class
            // a.b.Foo", so a lookup by tag must use the same form.
            ft.add(fragmentContainerResId, toFrag, toFragClass.toString());
            ft.addToBackStack(null);
            ft.commit();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return  toFrag;
    }

	/**
	 * Needs onCreate to have run first, since that is where _progressDialog is created; the
	 * isShowing check makes repeat calls harmless.
	 */
	public void showLoading() {
		if (!_progressDialog.isShowing()) {
			_progressDialog.show();
		}
	}
	/**
	 * Same precondition as showLoading; dismissing only when shown makes repeat calls harmless.
	 */
	public void hiddenLoading() {
		if (_progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
	}

    /**
     * 设置代理Activity，使本Activity的界面操作转交给外部Activity处理
     *
     * @param proxyActivity 外部的Activity
     * @param dexPath       代理的dex path
     */
    public void setProxy(Activity proxyActivity, String dexPath) {
        Log.d(TAG, "setProxy: proxyActivity= " + proxyActivity + ", dexPath= " + dexPath);
        mProxyActivity = proxyActivity;
        that = mProxyActivity;
        mDexPath = dexPath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Created before the mode branch, so the dialog exists in both launch modes, owned by this
		// instance.
		_progressDialog = MarsCustomProgressDialog.createDialog(this);

        if (savedInstanceState != null) {
            // A restored value replaces the field default, so a recreated instance keeps its
            // launch mode.
            mFrom = savedInstanceState.getInt(FROM, FROM_INTERNAL);
        }

        // 这里只处理直接启动自己的情况
        if (mFrom == FROM_INTERNAL) {
            // In FROM_EXTERNAL mode super.onCreate is skipped here and mProxyActivity keeps
            // whatever setProxy stored.
            super.onCreate(savedInstanceState);
            // 如果是直接启动的,则proxyActivity指向自己
            mProxyActivity = this;
            that = mProxyActivity;
        }
        Log.d(TAG, "onCreate: from= " + (mFrom == FROM_INTERNAL ? "FROM_INTERNAL" : "FROM_EXTERNAL"));
    }

    @Override
    public void setContentView(View view) {
        // Routing is decided by reference identity; mProxyActivity must already be set by onCreate
        // or setProxy.
        if (mProxyActivity == this) {
            super.setContentView(view);
        } else {
            mProxyActivity.setContentView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mProxyActivity == this) {
            super.setContentView(view, params);
        } else {
            mProxyActivity.setContentView(view, params);
        }
    }

    @Override
    public void setContentView(int layoutResID) {

        if (mProxyActivity == this) {
            super.setContentView(layoutResID);
        } else {
            mProxyActivity.setContentView(layoutResID);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {

        if (mProxyActivity == this) {
            super.addContentView(view, params);
        } else {
            mProxyActivity.addContentView(view, params);
        }
    }

    @Override
    public View findViewById(int id) {
        // View lookups follow the same routing, so ids resolve inside whichever activity holds the
        // content.
        return mProxyActivity == this ? super.findViewById(id) : mProxyActivity.findViewById(id);
    }


    // 代理的Activity
    protected Activity mProxyActivity;
    /**
     * Stays FROM_INTERNAL unless saved state says otherwise, so a plain launch takes the
     * self-proxy path.
     */
    protected int mFrom = FROM_INTERNAL;
    // 代理的dex path
    protected String mDexPath;
    /**
     * Alias of mProxyActivity; setProxy and onCreate both update it together with mProxyActivity.
     */
    protected Activity that;


    //-------------------------------------------------------------------------------------------------
	//----这里是打开全屏网页窗口的实现，考虑到开发者实际情景，将打开全屏网页窗口的功能放在
	//----这了本类中，同时由于网页上某些操作可能需要与原生应用返回交互数据的需求，因此
	//----又预留打开窗口的给出打开协议Class绑定以实现前端到原生的交互
	//-------------------------------------------------------------------------------------------------
	/**
	 * 启动全屏网页窗口
	 * @param loadUrl 待加载的网页Url
	 * @param marsFullScreenWebWindowBaseDelegate 前端网页到原生的交互协议类的扩展类对象(注意构造函数不要有入参)
	 */
	public void startFullScreenWebWindow(String loadUrl , String strJsonParams, Class<?> marsFullScreenWebWindowBaseDelegate) {
		// Passes false for the native title, with null strings and 0 for the drawable, so no title
		// bar settings are sent.
		startFullScreenWebWindowWithTitleRealImpl(loadUrl,strJsonParams, marsFullScreenWebWindowBaseDelegate,false,null,null,0,null,null);
	}
	/**
	 * 启动全屏网页窗口
	 * @param loadUrl 待加载的网页Url
	 * @param marsFullScreenWebWindowBaseDelegate 前端网页到原生的交互协议类的扩展类对象(注意构造函数不要有入参)
	 */
	public void startFullScreenWebWindow(String loadUrl, Class<?> marsFullScreenWebWindowBaseDelegate) {
		// Sends no JSON parameters.
		startFullScreenWebWindow(loadUrl,null,marsFullScreenWebWindowBaseDelegate);
	}
	/**
	 * 启动全屏网页窗口
	 * @param loadUrl 待加载的网页Url
	 */
	public void startFullScreenWebWindow(String loadUrl) {
		// Opens the page with neither JSON parameters nor a delegate class.
		startFullScreenWebWindow(loadUrl,null,null);
	}


	/**
	 * 启动全屏网页窗口
	 * @param loadUrl 待加载的网页Url
	 * @param marsFullScreenWebWindowBaseDelegate 前端网页到原生的交互协议类的扩展类对象(注意构造函数不要有入参)
	 * @param rtnBtnText 返回按钮要显示的文字
	 * @param rtnBtnTextColor 返回按钮文字颜色，如"#FFFFFF"等
	 * @param rtnBtnResDrawableId 返回按钮箭头图片，不需要请传0
	 * @param titleText 标题文字
	 * @param titleColor 标题颜色，格式同rtnBtnTextColor
	 */
	public void startFullScreenWebWindowWithTitle(String loadUrl ,String strJsonParams, Class<?> marsFullScreenWebWindowBaseDelegate,
			   									  String rtnBtnText, String rtnBtnTextColor,
			   								      int rtnBtnResDrawableId,
			   									  String titleText, String titleColor) {
		// The only entry point that passes true, turning on the native title bar with the given
		// texts and colors.
		startFullScreenWebWindowWithTitleRealImpl(loadUrl,strJsonParams, marsFullScreenWebWindowBaseDelegate,true,rtnBtnText,rtnBtnTextColor,rtnBtnResDrawableId,titleText,titleColor);
	}
	
	
	/**
	 * Writes every parameter into the Intent as an extra. The JSON string is added only when
	 * non-null, while the title extras are always written, even when null.
	 */
	private void startFullScreenWebWindowWithTitleRealImpl(String loadUrl ,String strJsonParams, Class<?> marsFullScreenWebWindowBaseDelegate,
			   											   boolean bShowNativeTitle,
			   											   String rtnBtnText, String rtnBtnTextColor,
			   											   int rtnBtnResDrawableId,
			   											   String titleText, String titleColor) {
		Intent intent = new Intent();
		intent.setClass(BaseActivity.this, MarsFullScreenWebWindow.class);
		intent.putExtra("_loadUrl_extras", loadUrl);
		
		if(strJsonParams != null) {
			intent.putExtra("_json_params", strJsonParams);
		}
		intent.putExtra("_bShowNativeTitle",bShowNativeTitle);
		intent.putExtra("_rtnBtnText",rtnBtnText);
		intent.putExtra("_rtnBtnTextColor",rtnBtnTextColor);
		intent.putExtra("_rtnBtnResDrawableId",rtnBtnResDrawableId);
		intent.putExtra("_titleText",titleText);
		intent.putExtra("_titleColor",titleColor);

        // Both branches write this key, so the extra is always present; a class is sent by its
        // fully qualified getName().
        if(marsFullScreenWebWindowBaseDelegate == null){
            intent.putExtra("_marsFullScreenWebWindowBaseDelegate", "");
        }
        else {
            intent.putExtra("_marsFullScreenWebWindowBaseDelegate", marsFullScreenWebWindowBaseDelegate.getName());
        }


		// Launched through this activity's own startActivity, not through mProxyActivity.
		startActivity(intent);
	}
    //----This is in startFullScreenWebWindow part----end----

}
