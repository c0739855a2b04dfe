/*
 * Shows a countdown as a half-circle arc over a pulsing background image, with the remaining time
 * as hh:mm:ss text and a labelled clock icon above it. startCountdown sets the total, the
 * remaining seconds and the starting sweep, then init builds the paints and starts a one-second
 * Handler chain. Each tick lowers the time and the sweep, steps the background alpha and redraws,
 * and the last tick notifies the listener. onLayout supplies the centre, and the first onDraw
 * sizes the arc rectangle and radius that the text sizes follow. The paints exist only after
 * startCountdown or reset has run init, so one of them must come before the first draw.
 */
package com.ellano.wecharge.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.ellano.wecharge.R;
import com.ellano.wecharge.utils.DensityUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.TextMeasure;

public class DragCircleProgress extends View {
    private int bgColor;
    private int progressColor;
    /**
     * 画笔
     */
    private Paint arcPaint;

    /**
     * 半径
     */
    private float radius;


    /**
     * 绘制进度圆弧的矩形
     */
    protected RectF arcRect = null;


    /**
     * 布局中心点
     */
    protected int centerX;
    protected int centerY;


    /**
     * 圆弧起始角度
     */
    private float sweepAngle;


    /**
     * 总时长
     */
    protected long totalSeconds = 10;

    protected long remainingSeconds = 0;

    private float arcProgress;

    protected Resources resources = null;
    private Bitmap scaledBackground;
    private Bitmap clockIcon;
    private Paint fillPaint;
    private Paint bitmapPaint;
    /**
     * Background bitmap alpha, stepped by 50 each tick between minAlpha and maxAlpha; fadingIn
     * tells which way it is moving.
     */
    private int currentAlpha;
    private int minAlpha;
    private int maxAlpha;
    private boolean fadingIn;
    protected Paint textPaint;

    private CountDownListener listener;

    public DragCircleProgress(Context context) {
        super(context);
    }

    public DragCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragCircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds all paints and puts the alpha cycle back at its low end. It cancels any pending tick
     * before scheduling a new one, so repeated starts never run two tick chains side by side.
     */
    private void init() {
        this.resources = getContext().getResources();
        this.minAlpha = 100;
        this.maxAlpha = 250;
        this.fadingIn = true;
        this.currentAlpha = minAlpha;
        LogUtils.info("fxg", "mRadius:" + radius);
        float density = resources.getDisplayMetrics().density;
        setWillNotDraw(false);
        progressColor = getResources().getColor(R.color.colorBg);
        bgColor = getResources().getColor(R.color.colorBg);
        arcPaint = new Paint();
        arcPaint.setColor(progressColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(density);
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.colorBg));
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(density * 18);
        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(this.resources.getColor(R.color.white_color));
        handler.removeCallbacksAndMessages(null);
        scheduleTick();
    }

    /**
     * Only changes the total used for the per-tick sweep step (180 / totalSeconds); remaining time
     * and the current sweep stay as they are.
     */
    public void setTime(long total) {
        totalSeconds = total;
    }

    /**
     * Restarts the pulse and the tick chain from the current remaining time and sweep without
     * changing them.
     */
    public void reset() {
        init();
    }

    /**
     * starttime is the remaining seconds and totalmin the full length in minutes, and the sweep is
     * the remaining share of 180 degrees: with totalmin 30 and starttime 900, totalSeconds is 1800
     * and sweepAngle is 180 / 1800 * 900 = 90.
     */
    public void startCountdown(int starttime, int totalmin) {
        totalSeconds = 60 * totalmin;
        remainingSeconds = starttime;
        elapsedTime = 0;
        sweepAngle = (float) (180.0 / (60 * totalmin)) * (starttime);
        LogUtils.info("fxg", "总时长:" + remainingSeconds);
        LogUtils.info("fxg", "起始弧度:" + sweepAngle);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The centre is in the view's own coordinates, so it can be used directly on its canvas.
        int parentW = getRight() - getLeft();
        int parentH = getBottom() - getTop();
        centerX = parentW / 2;
        centerY = parentH / 2;
    }

    private int padding = 10;

    /**
     * Sample string whose width fixes where the time text starts, so the text does not shift
     * sideways as its digits change.
     */
    String measureText = "00:00:34";

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizing waits for the first draw, when width and height are known; after that the
        // rectangle is kept even if the size changes.
        if (arcRect == null) {
            computeArcRect();
        }
        // The background is decoded and scaled to a 2 * radius square on every draw, then drawn at
        // the current pulse alpha 3dp below the rectangle's top.
        Bitmap source = BitmapFactory.decodeResource(resources, R.mipmap.bg_countdown);
        scaledBackground = Bitmap.createScaledBitmap(source, (int) radius * 2, (int) radius * 2, false);
        bitmapPaint.setAlpha(currentAlpha);
        canvas.drawBitmap(scaledBackground, arcRect.left, arcRect.top + DensityUtils.dpToPxWithContext(getContext(), 3), bitmapPaint);
        fillPaint.setStrokeWidth(1);
        canvas.drawCircle(centerX, centerY, radius - DensityUtils.dpToPxWithContext(getContext(), 25), fillPaint);
        arcPaint.setColor(resources.getColor(R.color.login_error_bg));
        arcPaint.setStrokeWidth(15);
        // drawArc angles start at 3 o'clock and grow clockwise, so start 0 with sweep -180 paints
        // the whole upper half as the track.
        canvas.drawArc(arcRect, 0, -180, false, arcPaint);
        drawCountdown(canvas, remainingSeconds, totalSeconds);
        arcPaint.setColor(this.progressColor);
        arcPaint.setStrokeWidth(15);
        // Progress starts at 9 o'clock and sweeps clockwise over the top, drawn last so it lies
        // over the track; a sweep of 180 fills the whole half.
        canvas.drawArc(arcRect, -180, sweepAngle, false, arcPaint);
    }

    /**
     * Bound to the constructing thread's looper, normally the main thread, so ticks may call
     * invalidate directly.
     */
    private Handler handler = new Handler();
    /**
     * Ticks since the last startCountdown, reported to the listener as the time used.
     */
    private long elapsedTime = 0;

    private void scheduleTick() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 更新剩余时间
                remainingSeconds--;
                elapsedTime++;
                // Starting at 100 the alpha runs 150, 200, 250, then 200, 150 and back to 100,
                // where fadingIn turns true again: a six-tick cycle.
                if (currentAlpha < maxAlpha && fadingIn) {
                    currentAlpha = currentAlpha + 50;
                } else {
                    if (currentAlpha > minAlpha) {
                        fadingIn = false;
                        currentAlpha = currentAlpha - 50;
                        if (currentAlpha == minAlpha) {
                            fadingIn = true;
                        }
                    }
                }
                // The sweep falls by one second's share of 180 degrees; with totalSeconds 1800
                // that is 0.1 degree per tick.
                sweepAngle -= (float) (180.0 / totalSeconds);
                // On the last tick the view is redrawn at zero and onFinish is called. Pending
                // ticks are then cleared, and onCountdownComplete reports the elapsed ticks with
                // isSuccess false.
                if (remainingSeconds <= 0) {
                    remainingSeconds = 0;
                    arcProgress = 0;
                    invalidate();
                    if (listener != null) {
                        listener.onFinish(DragCircleProgress.this);
                    }
                    handler.removeCallbacksAndMessages(null);
                    if (listener != null) {
                        listener.onCountdownComplete(DragCircleProgress.this, elapsedTime, false);
                    }

                } else {
                    // 更新自定义View
                    invalidate();
                    scheduleTick();
                }
            }
        }, 1000); // 每隔1000毫秒更新一次
    }


    /**
     * Ends the countdown without any listener callback and without invalidating, so the zero
     * appears only on the next redraw.
     */
    public void stop() {
        remainingSeconds = 0;
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Draws the large time text just below the centre, then a smaller "剩余时间" label above it with
     * the clock icon to its left; the sizes follow the radius (radius / 4 and radius / 10).
     */
    protected void drawCountdown(Canvas canvas, long remainingSeconds, long totalSeconds) {

        // 计算剩余时间
        textPaint.setTextSize(radius / 4);
        // Clamps only this local copy, so a negative count shows as 00:00:00.
        if (remainingSeconds <= 0) {
            remainingSeconds = 0;
        }

        String timeStr = formatTime(remainingSeconds);
        // 绘制剩余时间
        int x = centerX - TextMeasure.measureWidth(textPaint, measureText) / 2;
        int y = centerY + TextMeasure.measureHeight(textPaint, timeStr) / 2 + DensityUtils.dpToPxWithContext(getContext(), 10);
        canvas.drawText(timeStr, 0, timeStr.length(), x, y, textPaint);

        textPaint.setTextSize(radius / 10);
        int width = TextMeasure.measureWidth(textPaint, measureText);
        int height = TextMeasure.measureHeight(textPaint, measureText);
        Bitmap source = BitmapFactory.decodeResource(resources, R.mipmap.icon_clock);
        // The icon is a square twice the small text's height. The label row's width is the sample
        // text width plus the icon and a 5dp gap, centred on centerX.
        clockIcon = Bitmap.createScaledBitmap(source, height * 2, height * 2, false);

        int bitmapW = clockIcon.getWidth();
        int bottomText_all_length = width + bitmapW + DensityUtils.dpToPxWithContext(getContext(), 5);
        // 绘制"剩余时间"标题及时钟图标
        int x1 = centerX - bottomText_all_length / 2 + bitmapW + DensityUtils.dpToPxWithContext(getContext(), 5);
        // These heights are measured at the small size, since textPaint was resized above.
        int y1 = centerY - TextMeasure.measureHeight(textPaint, "剩余时间") - TextMeasure.measureHeight(textPaint, timeStr) - TextMeasure.measureHeight(textPaint, timeStr) / 2;

        int x2 = centerX - bottomText_all_length / 2;
        int y2 = centerY - TextMeasure.measureHeight(textPaint, "剩余时间") - TextMeasure.measureHeight(textPaint, timeStr) - bitmapW;
        canvas.drawText("剩余时间", 0, "剩余时间".length(), x1, y1, textPaint);
        canvas.drawBitmap(clockIcon, x2, y2, textPaint);
    }

    /**
     * Hours are not wrapped at 24; 3725 seconds gives 1 h, 2 min and 5 s, so "01:02:05".
     */
    private String formatTime(long remainingSeconds) {
        int seconds = (int) (remainingSeconds % 60);
        int minutes = (int) ((remainingSeconds / 60) % 60);
        int hours = (int) (remainingSeconds / 3600);
        return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    /**
     * Adds a leading zero only to one-character values, so 7 becomes "07" and 12 stays "12".
     */
    private String padTwoDigits(int value) {
        String str = value + "";
        return str.length() < 2 ? "0" + value : String.valueOf(value);
    }

    /**
     * The diameter is the smaller side minus the left and right padding and 2 * padding, and the
     * square is centred in the view. For a 300 x 400 view with no padding: diameter 280, radius
     * 140, rect (10, 60, 290, 340).
     */
    private void computeArcRect() {
        int layoutHeight = getHeight();
        int layoutWidth = getWidth();
        int diameter = Math.min(layoutWidth, layoutHeight) - getPaddingLeft() - getPaddingRight() - padding * 2;
        radius = diameter / 2;
        float offsetX = layoutWidth / 2 - radius;
        float offetsY = layoutHeight / 2 - radius;
        arcRect = new RectF();
        arcRect.set(offsetX, offetsY, offsetX + diameter, offetsY + diameter);
    }


    public void setOnCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }


    public interface CountDownListener {

        /**
         * 倒计时耗尽回调方法
         *
         * @param view 倒计时
         */
        void onFinish(DragCircleProgress view);

        /**
         * useTime is the tick count; the countdown's own finish passes isSuccess as false.
         */
        void onCountdownComplete(DragCircleProgress view, long useTime, boolean isSuccess);
    }
}
