package com.ralnonia.custservice.widget.dialog;

import android.content.Context;

import platform.ryx.mars.expose.widget.MarsCustomProgressDialog;

/**
 * 应用的加载对话框：与框架的 MarsCustomProgressDialog 相同
 */
public class CustomProgressDialog extends MarsCustomProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context);
    }
}
