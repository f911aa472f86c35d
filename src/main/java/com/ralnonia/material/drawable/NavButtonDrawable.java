package com.ralnonia.material.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 菜单按钮图标：三条横线，随 setParameter(0..1) 增大变为返回箭头
 */
public class NavButtonDrawable extends Drawable {

    private static final float SIZE_DP = 24f;

    private final Paint mPaint;

    private final int mSize;

    private float mParameter = 0f;

    private boolean mFlip = false;

    public NavButtonDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        mSize = Math.round(SIZE_DP * density);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(2f * density);
        mPaint.setColor(0xFF000000);
    }

    /**
     * @param parameter 0 为菜单图标，1 为返回箭头
     */
    public void setParameter(float parameter) {
        float value = Math.min(1f, Math.max(0f, parameter));
        if (mParameter != value) {
            mParameter = value;
            invalidateSelf();
        }
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    /**
     * 左右镜像
     */
    public void setFlip(boolean flip) {
        if (mFlip != flip) {
            mFlip = flip;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float size = Math.min(bounds.width(), bounds.height());
        float half = size * 0.35f;        // 横线半长
        float gap = size * 0.25f;         // 上下横线与中线的距离
        float head = half * 0.8f;         // 箭头两翼的水平/竖直长度
        float p = mParameter;

        canvas.save();
        if (mFlip) {
            canvas.scale(-1f, 1f, cx, cy);
        }
        // 中线：不变
        canvas.drawLine(cx - half, cy, cx + half, cy, mPaint);
        // 上线：(-half,-gap)-(half,-gap) 变为 (-half,0)-(-half+head,-head)
        canvas.drawLine(cx - half, cy - gap * (1 - p),
                cx + lerp(half, -half + head, p), cy - lerp(gap, head, p), mPaint);
        // 下线：对称
        canvas.drawLine(cx - half, cy + gap * (1 - p),
                cx + lerp(half, -half + head, p), cy + lerp(gap, head, p), mPaint);
        canvas.restore();
    }

    private static float lerp(float from, float to, float p) {
        return from + (to - from) * p;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
