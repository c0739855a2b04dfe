/*
 * Keeps the content filling the view and the menu off the left edge, shifted right by onScreen
 * times its width. Finger drags go through ViewDragHelper, whose callbacks move the menu and
 * recompute onScreen. Releases and openMenu/closeMenu go through animateTo, whose ValueAnimator
 * sets onScreen and moves the menu with applyMenuPosition. Each path cancels the running
 * animation, so a drag and a slide never move the menu at the same time. setOnScreen is the only
 * place the listener is told of changes.
 */
package com.ellano.wecharge.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ellano.wecharge.listener.menu.OnMenuSlideListener;

/**
 * 左侧滑出菜单布局：第一个子View为内容，第二个子View为菜单。
 * 菜单可从左边缘拖出、拖回，也可调用 openMenu/closeMenu；滑动比例（0关闭 到 1打开）通过 OnMenuSlideListener 回调。
 */
public class LeftDrawerLayout extends ViewGroup {
    /**
     * 菜单打开时内容至少露出的宽度(dp)
     */
    private static final int MIN_DRAWER_MARGIN = 64;
    /**
     * Fling threshold in dp per second. The constructor multiplies it by density before giving it
     * to ViewDragHelper.
     */
    private static final int MIN_FLING_VELOCITY = 400;
    /**
     * Time for a full slide from 0 to 1. animateTo gives shorter slides a proportional share of
     * it.
     */
    private static final long ANIMATION_DURATION = 250L;

    public enum Status {
        Open, Close
    }

    private final ViewDragHelper dragHelper;
    private final int minDrawerMargin;
    private View contentView;
    private View menuView;
    /**
     * 菜单露出的比例，0 关闭，1 完全打开
     */
    private float onScreen;
    /**
     * The value the latest animateTo was heading for, 0 or 1. getStatus reads it so that a menu
     * about to slide open already counts as Open.
     */
    private float target;
    /**
     * The running slide, or null once cancelAnimation has cleared it.
     */
    private ValueAnimator animator;
    private OnMenuSlideListener menuSlideListener;

    public LeftDrawerLayout(Context context) {
        this(context, null);
    }

    public LeftDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Converts the 64 dp margin to pixels with rounding: at density 2.75 it is 64 × 2.75 + 0.5
        // = 176.5, which truncates to 176 px.
        minDrawerMargin = (int) (MIN_DRAWER_MARGIN * density + 0.5f);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the menu can be captured by touching it. The content is reached only
                // through the left-edge drag below.
                return child == menuView;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the menu's left edge between -width (fully hidden) and 0 (fully shown), so
                // a drag can never push it past either end.
                return Math.max(-child.getWidth(), Math.min(left, 0));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return child == menuView ? child.getWidth() : 0;
            }

            @Override
            public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                // A drag from the left edge captures the menu even though the finger is not on it.
                // Any slide is stopped first so the two do not fight over the position.
                cancelAnimation();
                dragHelper.captureChildView(menuView, pointerId);
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                cancelAnimation();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                int width = changedView.getWidth();
                // Turns the menu's left edge into the fraction shown: width 300 at left -75 gives
                // (300 - 75) / 300 = 0.75. A width of zero reports 0 instead of dividing by zero.
                setOnScreen(width == 0 ? 0 : (float) (width + left) / width);
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A rightward fling always opens and a leftward one always closes. With no fling,
                // the menu opens only if more than half shows, so at exactly 0.5 it closes.
                boolean open = xvel > 0 || (xvel == 0 && onScreen > 0.5f);
                animateTo(open ? 1f : 0f);
            }
        });
        // Left-edge tracking is what makes onEdgeDragStarted fire.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        dragHelper.setMinVelocity(MIN_FLING_VELOCITY * density);
    }

    public void setOnMenuSlideListener(OnMenuSlideListener listener) {
        this.menuSlideListener = listener;
    }

    public void openMenu() {
        animateTo(1f);
    }

    public void closeMenu() {
        animateTo(0f);
    }

    public Status getStatus() {
        // Open while any part of the menu shows or an opening slide is pending. For example, right
        // after openMenu, before the first frame, onScreen is still 0 but target is already 1.
        return (onScreen > 0 || target == 1f) ? Status.Open : Status.Close;
    }

    private void animateTo(final float to) {
        cancelAnimation();
        target = to;
        // When the menu is already at the goal there is nothing to animate, but target has been
        // updated so getStatus agrees.
        if (onScreen == to) {
            return;
        }
        animator = ValueAnimator.ofFloat(onScreen, to);
        // The duration scales with the distance: a slide from 0.4 to 1 lasts 250 × 0.6 = 150 ms.
        animator.setDuration((long) (ANIMATION_DURATION * Math.abs(to - onScreen)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOnScreen((Float) animation.getAnimatedValue());
                applyMenuPosition();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel calls onAnimationCancel and then onAnimationEnd. Without this flag, an
            // interrupted slide would jump to its old goal just as the new motion takes over.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    // Landing exactly on the goal removes any rounding left over from the last
                    // animated frame.
                    setOnScreen(to);
                    applyMenuPosition();
                }
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void setOnScreen(float value) {
        // Repeated values are ignored, so the listener hears only real changes.
        if (onScreen != value) {
            onScreen = value;
            if (menuSlideListener != null) {
                menuSlideListener.onMenuSlide(value);
            }
        }
    }

    private void applyMenuPosition() {
        if (menuView == null) {
            return;
        }
        int width = menuView.getWidth();
        // Same formula as onLayout: a width of 300 at 0.75 gives left -75.
        int left = -width + (int) (width * onScreen);
        // offsetLeftAndRight moves the view by a difference without a new layout pass, so the
        // menu's current left edge is subtracted first.
        menuView.offsetLeftAndRight(left - menuView.getLeft());
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order is fixed: index 0 is the content and index 1 the menu. Both must exist
        // before measuring and layout use them.
        contentView = getChildAt(0);
        menuView = getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The layout takes whatever size its parent offers, whatever the spec's mode.
        setMeasuredDimension(widthSize, heightSize);
        // The content is forced to fill the layout exactly.
        contentView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        LayoutParams menuParams = menuView.getLayoutParams();
        // Passing minDrawerMargin as padding keeps the menu at least that much narrower than the
        // layout, so some content still shows when the menu is open. The menu's own layout params
        // decide the rest of its size.
        menuView.measure(getChildMeasureSpec(widthMeasureSpec, minDrawerMargin, menuParams.width),
                getChildMeasureSpec(heightMeasureSpec, 0, menuParams.height));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        int menuWidth = menuView.getMeasuredWidth();
        // The menu is placed from onScreen, so a new layout pass keeps a half-open menu half open
        // instead of snapping it shut.
        int left = -menuWidth + (int) (menuWidth * onScreen);
        menuView.layout(left, 0, left + menuWidth, menuView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, so the drag helper sees the
        // move and up events.
        return true;
    }
}
