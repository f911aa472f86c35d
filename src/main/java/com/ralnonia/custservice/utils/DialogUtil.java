package com.ralnonia.custservice.utils;

import android.content.Context;

import com.ralnonia.custservice.widget.dialog.CustomProgressDialog;

/**
 * 加载对话框工具
 */
public class DialogUtil {

    private Context context;
    private CustomProgressDialog progressDialog = null;

    public DialogUtil(Context context) {
        this.context = context;
    }

    public void showProgressDialog(String message, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(context);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
        progressDialog.setCancelable(cancelable);
    }

    public void setProgressDialogMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
