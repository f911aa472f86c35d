/*
 * Abstract support-library fragment base that also acts as the CordovaInterface for a Cordova web
 * view hosted in it. It stacks child fragments over its own container with slide animations and
 * back-stack entries. It lets a caller register a receiver for values sent back, and shows or
 * hides a loading dialog created in onViewCreated. For Cordova, it creates a cached thread pool
 * when an inflater is prepared, records the plugin that launched an activity for result and
 * forwards the result to it, and destroys the web view with the fragment. It also launches the
 * full-screen web window activity, passing the URL, parameters, title options and delegate class
 * name as extras.
 */
package platform.ryx.mars.frag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;

import platform.ryx.R;
import platform.ryx.mars.cordova.CordovaContext;
import platform.ryx.mars.expose.MarsFullScreenWebWindow;
import platform.ryx.mars.expose.interfaces.MarsTopFragPoppedResultReceiverInterface;
import platform.ryx.mars.expose.widget.MarsCustomProgressDialog;

public abstract class BaseFragment extends Fragment implements CordovaInterface {
    // 系统Intent调用后，结果回调
    protected CordovaPlugin activityResultCallback = null;
    /**
     * Snapshot of keepRunning, saved when a plugin starts an activity for result.
     */
    protected boolean activityResultKeepRunning;
    private CordovaWebView cordovaWebView;
    /**
     * Set by setResultReceiver; while it is null, sendBackToReceiver does nothing.
     */
    private MarsTopFragPoppedResultReceiverInterface receiverOtherSendToMe;
    // 跑Cordova插件的线程池。
    private ExecutorService threadPool;
    /**
     * Cleared when a plugin starts an activity for result; its earlier value is kept in
     * activityResultKeepRunning.
     */
    protected boolean keepRunning = true;

    // 加载过程中的进度条
    private MarsCustomProgressDialog _progressDialog;

    /**
     * 取Application Context.
     *
     * @return
     */
    public Context getApplicationContext() {
        // Needs the fragment to be attached, since getActivity returns null before attach and
        // after detach.
        return getActivity().getApplicationContext();
    }

    /**
     * 设置其他方法调用后，得到返回值的接口。
     *
     * @param receiver
     */
    public void setResultReceiver(
            MarsTopFragPoppedResultReceiverInterface receiver) {
        this.receiverOtherSendToMe = receiver;
    }

    /**
     * 继后发送信息
     *
     * @param rtnValue
     */
    public void sendBackToReceiver(int requestCode, Bundle rtnValue) {
        if (null != this.receiverOtherSendToMe)
            this.receiverOtherSendToMe.onReceiveResult(requestCode, rtnValue);
    }

    /**
     * 显示加载信息提示.
     */
    public void showLoading() {
        // Valid only after onViewCreated, which creates the dialog.
        _progressDialog.show();
    }

    /**
     * 隐藏加载对话框。
     */
    public void hiddenLoading() {
        if (_progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getArguments();

        _progressDialog = MarsCustomProgressDialog.createDialog(this.getActivity());

        Log.i("info", "ContentListFragment -------->>onViewCreated");

        // Consuming every touch stops taps on this fragment's empty areas from reaching fragments
        // stacked beneath it. This matters because addFragment adds on top of the current fragment
        // rather than replacing it.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // 操作拦截

                return true;
            }
        });

        // The listener lives in a static field, so only the first fragment whose view is created
        // registers it with its fragment manager. Its callback body is empty.
        if (null == SysConst.onBackStackChangedListener) {
            SysConst.onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {

                @Override
                public void onBackStackChanged() {
                }
            };

            getFragmentManager().addOnBackStackChangedListener(
                    SysConst.onBackStackChangedListener);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void popBackStack(String name) {
    }

    /**
     * 手动退栈，系统退栈
     */
    public void popBackStack() {
        FragmentManager fm = getFragmentManager();
        // Reverses the most recent back-stack transaction, which removes the fragment that
        // addFragment pushed last.
        fm.popBackStack();
    }

    /**
     * 添加下级Fragment，下级Fragment显示在本级Fragment之上，并且自动进栈
     *
     * @param toFragClass
     *            : to be added.
     */
    public Fragment addFragment(Class toFragClass, Bundle bundle) {
        // Uses the id of this fragment's parent view as the container, so the new fragment lands
        // in the same container. getView must be non-null here.
        View thisFragParentView = (View) getView().getParent();

        return this.addFragment(thisFragParentView.getId(), toFragClass, bundle);
    }

    /**
     * 添加下级Fragment，下级Fragment显示在本级Fragment之上，并且自动进栈
     *
     * @param toFragClass
     *            : to be added.
     */
    public Fragment addFragment(Class toFragClass) {
        return this.addFragment(toFragClass, null);
    }

    /**
     * 添加下级Fragment，下级Fragment显示在本级Fragment之上，并且自动进栈
     */
    public Fragment addFragment(int fragmentContainerResId, Class toFragClass) {
        return this.addFragment(fragmentContainerResId, toFragClass, null);
    }

    /**
     * 添加下级Fragment，下级Fragment显示在本级Fragment之上，并且自动进栈
     *
     * @param fragmentContainerResId
     *            添加的级别
     * @param toFragClass
     *            : to be added.
     */
    public Fragment addFragment(int fragmentContainerResId, Class toFragClass,
                                Bundle bundle) {

        Fragment toFrag = null;
        try {
            // The class needs an accessible no-argument constructor. If instantiation fails, the
            // exception is only logged, nothing is committed and null is returned.
            toFrag = (Fragment) toFragClass.newInstance();
            // 下级传值
            if (null != bundle) {
                toFrag.setArguments(bundle);
            }

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // Enter and exit animations for the add come first, then the pop animations used when
            // the back stack reverses it.
            ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
            ft.add(fragmentContainerResId, toFrag, toFragClass.toString());
            // Recording the transaction lets back navigation or popBackStack undo the add.
            ft.addToBackStack(null);
            ft.commit();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return toFrag;
    }

    /**
     * 自动移除自己所在的表示层。
     */
    public void removeMySelfFragment()
    {
        removeFragment(this);
    }

    /**
     * 移除Fragment
     *
     * @param toRemovedFrag
     *            : to be removed
     */
    public void removeFragment(BaseFragment toRemovedFrag)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The animation order mirrors addFragment's, so the removed fragment slides out the way a
        // pop would. The removal is not put on the back stack, so back does not restore it.
        ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out,R.anim.slide_left_in, R.anim.slide_left_out);
        ft.remove(toRemovedFrag);// 移除本专题显示的Frag
        ft.commit();
    }

    /**
     * 用户按下按键。
     */
    public abstract boolean onKeyDownPressed();

    public CordovaWebView getCordovaWebView() {
        return cordovaWebView;
    }

    public void setCordovaWebView(CordovaWebView cordovaWebView) {
        this.cordovaWebView = cordovaWebView;
    }

    /**
     * 返回一个上下文为 CordovaContext 的 LayoutInflater，供Cordova插件使用。
     *
     * @param inflater
     * @return
     */
    public LayoutInflater prepareInflaterForCordova(LayoutInflater inflater) {
        // 生成线程池。
        if (this.threadPool == null)
            this.threadPool = Executors.newCachedThreadPool();
        // The pool is created before the first inflate so that plugins calling getThreadPool find
        // it; until then getThreadPool returns null.
        return inflater.cloneInContext(new CordovaContext(this.getActivity(),
                this));
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public void onDestroy() {
        LOG.d("onDestroy---baseFragment", "baseFragment.onDestroy()>>>>>" + this.toString());
        super.onDestroy();

        if (cordovaWebView != null) {
            // A web view, if one was set, is destroyed together with the fragment.
            cordovaWebView.handleDestroy();
        }

    }

    /**
     * Get the Android thread pool.
     */
    public ExecutorService getThreadPool() {
        return this.threadPool;
    }

    /**
     * When webView selects a file to upload (like input type=file tag), this callback and requstCode are needed.
     */
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    public void startActivityForResult(CordovaPlugin command, Intent intent,
                                       int requestCode) {
        // The plugin and keepRunning are recorded only when a web view is set; the activity is
        // started either way.
        if (null != cordovaWebView) {
            this.activityResultCallback = command;
            this.activityResultKeepRunning = this.keepRunning;

            // If multitasking turned on, then disable it for activities that
            // return results
            if (command != null) {
                // Background running is turned off while a plugin waits for a result.
                this.keepRunning = false;
            }

        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Called with the result of an activity started by startActivityForResult; forwards it to the plugin callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results go to the last recorded plugin. With no web view or no plugin, only the
        // superclass handles them.
        if (null != cordovaWebView) {
            CordovaPlugin callback = this.activityResultCallback;
            if (callback != null) {
                callback.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    public void startFullScreenWebWindow(String url,
                                         String strJsonParams,
                                         Class<?> delegateClass) {
        // The plain variant shows no native title, so the title and button extras are sent as null
        // and 0.
        startFullScreenWebWindowWithTitleRealImpl(url,
                strJsonParams,
                delegateClass,
                false,
                null,
                null,
                0,
                null,
                null);
    }

    public void startFullScreenWebWindow(String url, Class<?> delegateClass) {
        startFullScreenWebWindow(url, null, delegateClass);
    }

    public void startFullScreenWebWindow(String url) {
        startFullScreenWebWindow(url, null, null);
    }

    public void startFullScreenWebWindowWithTitle(String url,
                                                  String strJsonParams,
                                                  Class<?> delegateClass,
                                                  String rtnBtnText,
                                                  String rtnBtnTextColor,
                                                  int rtnBtnResDrawableId,
                                                  String titleText,
                                                  String titleColor) {
        startFullScreenWebWindowWithTitleRealImpl(url,
                strJsonParams,
                delegateClass,
                true,
                rtnBtnText,
                rtnBtnTextColor,
                rtnBtnResDrawableId,
                titleText,
                titleColor);
    }

    private void startFullScreenWebWindowWithTitleRealImpl(String url, String strJsonParams,
                                                           Class<?> delegateClass,
                                                           boolean bShowNativeTitle,
                                                           String rtnBtnText,
                                                           String rtnBtnTextColor,
                                                           int rtnBtnResDrawableId,
                                                           String titleText,
                                                           String titleColor) {
        Intent intent = new Intent();
        intent.setClass(BaseFragment.this.getActivity(), MarsFullScreenWebWindow.class);

        // All options travel as extras under fixed keys. The parameters extra is left out when it
        // is null, while the title extras below are put even when null.
        intent.putExtra("_loadUrl_extras", url);


        // Add params to intent, if params is null, it means no params is set
        if (null != strJsonParams)
            intent.putExtra("_json_params", strJsonParams);

        intent.putExtra("_bShowNativeTitle", bShowNativeTitle);
        intent.putExtra("_rtnBtnText", rtnBtnText);
        intent.putExtra("_rtnBtnTextColor", rtnBtnTextColor);
        intent.putExtra("_rtnBtnResDrawableId", rtnBtnResDrawableId);
        intent.putExtra("_titleText", titleText);
        intent.putExtra("_titleColor", titleColor);

        // A missing delegate is sent as an empty string, so the key is always present; otherwise
        // the class's fully qualified name is passed.
        if (null == delegateClass) {
            intent.putExtra("_marsFullScreenWebWindowBaseDelegate", "");
        } else {
            intent.putExtra("_marsFullScreenWebWindowBaseDelegate", delegateClass.getName());
        }

        // Started from this fragment without expecting a result back.
        startActivity(intent);
    }

}
