package com.ralnonia.material.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.Window;

/**
 * 主题对话框：标题与内容布局由 {@link Builder} 给出
 */
public class Dialog extends android.app.Dialog {

    public Dialog(Context context, int styleRes) {
        super(context, styleRes);
    }

    /**
     * 对话框构造器，可被匿名子类覆盖 build(Context) 以在内容布局上设置监听
     */
    public static class Builder {

        protected int mStyleRes;

        protected CharSequence mTitle;

        protected int mContentViewId;

        public Builder(int styleRes) {
            mStyleRes = styleRes;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder contentView(int layoutResId) {
            mContentViewId = layoutResId;
            return this;
        }

        /**
         * 生成对话框，内容布局已填充，可直接 findViewById
         */
        public Dialog build(Context context) {
            Dialog dialog = onCreateDialog(context, mStyleRes);
            if (TextUtils.isEmpty(mTitle)) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            else {
                dialog.setTitle(mTitle);
            }
            if (mContentViewId != 0) {
                dialog.setContentView(mContentViewId);
            }
            return dialog;
        }

        protected Dialog onCreateDialog(Context context, int styleRes) {
            return new Dialog(context, styleRes);
        }
    }
}
