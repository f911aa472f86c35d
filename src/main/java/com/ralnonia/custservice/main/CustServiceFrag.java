package com.ralnonia.custservice.main;

import com.ralnonia.custservice.utils.DialogUtil;

import platform.ryx.mars.frag.BaseFragment;

/**
 * 应用内各原生页面的基类
 */
public class CustServiceFrag extends BaseFragment {

    private DialogUtil dialogUtil;

    @Override
    public boolean onKeyDownPressed() {
        return false;
    }

    public void showProgressDialog(String message, boolean cancelable) {
        if (dialogUtil == null) {
            dialogUtil = new DialogUtil(getActivity());
        }
        dialogUtil.showProgressDialog(message, cancelable);
    }

    public void hideProgressDialog() {
        if (dialogUtil != null) {
            dialogUtil.hideProgressDialog();
        }
    }

    /**
     * 以带原生标题的全屏网页窗口打开网页模块
     *
     * @param module   模块名（www/modules下的目录）
     * @param delegate 网页到原生的交互协议类
     * @param title    标题
     */
    public void startWebModule(String module, Class delegate, String title) {
        startFullScreenWebWindowWithTitle("file:///android_asset/www/modules/" + module + "/index.html", "", delegate,
                "返回", "", 0, title, "");
    }
}
