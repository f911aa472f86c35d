package com.ralnonia.material.app;

import android.os.Bundle;

/**
 * 以 {@link Dialog.Builder} 生成对话框的 DialogFragment。
 * Builder 无法放入 Bundle，只保存在字段中（仅在进程内有效）
 */
public class DialogFragment extends android.support.v4.app.DialogFragment {

    private Dialog.Builder mBuilder;

    public static DialogFragment newInstance(Dialog.Builder builder) {
        DialogFragment fragment = new DialogFragment();
        fragment.mBuilder = builder;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mBuilder == null) {
            // 系统重建时 Builder 已丢失：不再显示对话框
            setShowsDialog(false);
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        return mBuilder.build(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mBuilder == null) {
            dismissAllowingStateLoss();
        }
    }
}
