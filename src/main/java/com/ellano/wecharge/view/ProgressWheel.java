/*
 * Draws a 270-degree arc inside the padding and moves its start angle forward on each frame,
 * asking for the next frame only while the view is visible.
 */
package com.ellano.wecharge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载中转圈控件：可见时一段圆弧持续旋转
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#20B45A"));
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the arc by half the stroke width, so the outer edge of the stroke stays inside
        // the padding instead of being cut off.
        float half = paint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // A new frame is requested only while the view is visible. Once it is hidden, the next
        // onDraw ends the loop, and a later redraw while visible starts it again.
        if (getVisibility() == VISIBLE) {
            // 每帧转动 6 度，约一秒一圈
            angle = (angle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}
