/*
 * Lets a sideways drag pass through this pull-to-refresh container to its child. The x coordinate
 * is recorded on touch down, and once a move strays sideways past the system touch slop the event
 * is not intercepted. All other cases fall to SwipeRefreshLayout's own handling.
 */
package com.ellano.wecharge.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    private float downX;
    private int touchSlop;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scaled touch slop, in pixels, is how far a touch may wander before it counts as a drag.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = MotionEvent.obtain(ev).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                //当ACTION_MOVE时，计算X轴移动距离
                float xDiff = Math.abs(ev.getX() - downX);
                //如果大于事件分发距离
                if (xDiff>touchSlop)
                {
                    //不拦截事件传递
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return  super.onInterceptTouchEvent(ev);
    }
}
