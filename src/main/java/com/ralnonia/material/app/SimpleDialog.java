package com.ralnonia.material.app;

import android.content.Context;

/**
 * 简单对话框
 */
public class SimpleDialog extends Dialog {

    public SimpleDialog(Context context, int styleRes) {
        super(context, styleRes);
    }

    public static class Builder extends Dialog.Builder {

        public Builder(int styleRes) {
            super(styleRes);
        }

        @Override
        protected Dialog onCreateDialog(Context context, int styleRes) {
            return new SimpleDialog(context, styleRes);
        }
    }
}
