/*
 * Shows a text bar attached to the bottom of an activity's content frame, which can hide itself
 * after a duration taken from a style. Callers chain text() and applyStyle() before show(). A
 * single posted runnable carries the automatic dismissal, so show() and dismiss() can cancel it
 * first. A dismissed bar stays attached and is only hidden.
 */
package com.ralnonia.material.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 底部消息条：text(...).show(activity) 显示，dismiss() 隐藏
 */
public class SnackBar extends TextView {

    public static final int STATE_DISMISSED = 0;

    public static final int STATE_SHOWN = 1;

    private int mState = STATE_DISMISSED;

    /**
     * Milliseconds before automatic dismissal, set only by applyStyle; zero or less keeps the bar
     * up until dismiss().
     */
    private long mDuration = 0;

    private final Runnable mDismissRunnable = new Runnable() {

        @Override
        public void run() {
            dismiss();
        }
    };

    public SnackBar(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    public SnackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public SnackBar text(CharSequence text) {
        setText(text);
        return this;
    }

    /**
     * 应用样式：文字外观（android:textColor、android:textSize…），
     * 以及 android:background 和 android:duration（显示毫秒数，0 为一直显示）
     */
    public SnackBar applyStyle(int styleRes) {
        setTextAppearance(getContext(), styleRes);
        // 按属性 id 升序
        TypedArray a = getContext().obtainStyledAttributes(styleRes,
                new int[] { android.R.attr.background, android.R.attr.duration });
        // Indexes 0 and 1 follow the order of the requested array, which obtainStyledAttributes
        // needs sorted; adding an attribute can shift them.
        Drawable background = a.getDrawable(0);
        if (background != null) {
            setBackgroundDrawable(background);
        }
        mDuration = a.getInt(1, 0);
        a.recycle();
        return this;
    }

    public void show(Activity activity) {
        // Adds itself only on the first show, so showing the same bar again never adds it twice.
        if (getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        // Cancelling first restarts the timer: with 3000 ms, showing again after 2000 ms hides the
        // bar 3000 ms after the second call.
        removeCallbacks(mDismissRunnable);
        setVisibility(View.VISIBLE);
        mState = STATE_SHOWN;
        if (mDuration > 0) {
            postDelayed(mDismissRunnable, mDuration);
        }
    }

    public void dismiss() {
        removeCallbacks(mDismissRunnable);
        setVisibility(View.GONE);
        mState = STATE_DISMISSED;
    }

    public int getState() {
        return mState;
    }
}
