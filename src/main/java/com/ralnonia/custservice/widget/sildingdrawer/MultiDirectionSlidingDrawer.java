package com.ralnonia.custservice.widget.sildingdrawer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 抽屉容器（首页仅作字段类型引用）
 */
public class MultiDirectionSlidingDrawer extends LinearLayout {

    public MultiDirectionSlidingDrawer(Context context) {
        super(context);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
