/*
 * Wraps LinearLayoutManager's child layout so that an IndexOutOfBoundsException thrown during
 * layout is logged and dropped instead of propagating.
 */
package com.ellano.wecharge.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ellano.wecharge.utils.LogUtils;

/**
 * LinearLayoutManager，数据在布局过程中变化时不让 RecyclerView 的越界异常导致崩溃
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            LogUtils.error("WrapContentLinearLayoutManager", "onLayoutChildren:" + e.getMessage());
        }
    }
}
