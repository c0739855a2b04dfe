/*
 * Fires onLoadMore once each time a downward scroll brings the last item into view. atBottom
 * remembers whether the last item was visible at the previous scroll event. Layout managers that
 * are not LinearLayoutManager are ignored.
 */
package com.ellano.wecharge.inteface;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 列表滚动到底部时回调 onLoadMore，每次到达底部回调一次
 */
public abstract class IOnRecycleViewScrollListener extends RecyclerView.OnScrollListener {
    private boolean atBottom;

    public abstract void onLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // With 20 items, last position 19 equals count - 1, so the bottom is reached. Later
        // scrolls that keep item 19 visible find atBottom true and do not call again.
        boolean reached = dy > 0 && lastPosition >= layoutManager.getItemCount() - 1;
        if (reached && !atBottom) {
            onLoadMore();
        }
        // It is updated on every scroll, also upward. After 10 more items load, last position 19
        // is below 29, so reaching the new end fires again.
        atBottom = lastPosition >= layoutManager.getItemCount() - 1;
    }
}
