/*
 * Base RecyclerView adapter that holds a list of data items and can append a footer row whose view
 * reports loading or end of data. Subclasses supply data-row holders through createItemViewHolder
 * and bindItemViewHolder. onCreateViewHolder and onBindViewHolder send the footer and loading
 * types to the shared item_view_load_more layout and every other type to the subclass.
 * getItemCount adds the footer, the header flag and headerCount to the data size. getItem and
 * getItemId subtract the header part to map adapter positions back to list indexes, and
 * setLoadState is the one place that changes isLoading and hasFooter.
 */
package com.ellano.wecharge.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.view.ProgressWheel;

import java.util.LinkedList;
import java.util.List;

public abstract class LoadMoreAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
    /**
     * View type for data rows; it is protected so subclasses can compare against it when creating
     * holders, while the two built-in types stay private.
     */
    protected static final int HEADER_TYPE_NORMAL = 0;

    private static final int FOOT_TYPE = 1;

    private static final int HEADER_TYPE_LOADING = 2;

    /**
     * Created once and only appended to by addItems; getItems returns this same live list, and
     * adding items does not notify the RecyclerView.
     */
    private final List<T> items = new LinkedList<T>();

    private boolean isLoading;

    private boolean hasHeader = false;

    private int headerCount;

    private boolean hasFooter;


    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItemViewHolder(VH holder, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Footer and loading rows inflate the same layout and differ only in holder type, which
        // onBindViewHolder uses to decide how to fill them.
        if (viewType == FOOT_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_load_more, parent, false);
            holder = new LoadMoreHolder(view);
        } else if (viewType == HEADER_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_load_more, parent, false);

            holder = new LoadingHolder(view);
        } else {
            holder = createItemViewHolder(parent, viewType);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer depends on isLoading. While loading with items, it shows the spinner and the
        // loading text. While loading with no items, the whole container is hidden. When not
        // loading, the container shows with the spinner hidden and the no-more-data text.
        if (holder instanceof LoadMoreHolder) {
            if (isLoading) {
                if (items.size() > 0) {
                    ((LoadMoreHolder) holder).container.setVisibility(View.VISIBLE);
                    ((LoadMoreHolder) holder).progressWheel.setVisibility(View.VISIBLE);
                    ((LoadMoreHolder) holder).text.setText("正在加载");
                } else {
                    ((LoadMoreHolder) holder).container.setVisibility(View.GONE);
                }
            } else {
                ((LoadMoreHolder) holder).container.setVisibility(View.VISIBLE);
                ((LoadMoreHolder) holder).progressWheel.setVisibility(View.GONE);
                ((LoadMoreHolder) holder).text.setText("没有更多数据了");
            }
        } else if (holder instanceof LoadingHolder) {
            ((LoadingHolder) holder).text.setText("正在加载");
        } else {
            // Unchecked cast: any type other than the two built-in ones was created by
            // createItemViewHolder, so the holder is the subclass's VH.
            bindItemViewHolder((VH) holder, position);
        }

    }

    @Override
    public int getItemViewType(int position) {

        int type = HEADER_TYPE_NORMAL;
        // Example: 5 items with hasFooter true and no header give getItemCount 5 + 1 + 0 + 0 = 6,
        // so position 5 is the footer and positions 0 to 4 are data rows.
        if (position == getItemCount() - 1 && hasFooter) {
            type = FOOT_TYPE;
        } else if (position == -1 - headerCount && hasHeader) {
            type = HEADER_TYPE_LOADING;

        }
        return type;
    }

    /**
     * 获取Items
     *
     * @return items
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * 添加item
     *
     * @param list 所传入
     */
    public void addItems(List<T> list) {

        // A null list is ignored; otherwise items are appended in order at the end and nothing is
        // notified here.
        if (list != null) {
            items.addAll(list);
        }
    }

    /**
     * 获取数据大小
     *
     * @return items的大小
     */
    private int getDataSize() {
        return items.size();
    }

    /**
     * 获取items大小
     *
     * @return items总大小
     */
    @Override
    public int getItemCount() {
        int dataSize = getDataSize();
        return dataSize + (hasFooter ? 1 : 0) + (hasHeader ? 1 : 0) + headerCount;
    }

    /**
     * 获取指定位置的数据item
     *
     * @param position 列表位置
     * @return item，超出数据范围时为null
     */
    public T getItem(int position) {
        // Example: with no header, position 3 maps to index 3, and with 5 items position 5, the
        // footer, gives index 5 > 4 and returns null instead of throwing.
        int index = position - (hasHeader ? 1 : 0) - headerCount;
        return index > (items.size() - 1) ? null : items.get(index);
    }

    /**
     * 获取Items中的id
     *
     * @param position 当前item
     */
    @Override
    public long getItemId(int position) {

        return position - (hasHeader ? 1 : 0) - headerCount;
    }

    /**
     * 设置加载状态
     *
     * @param newState 新状态
     * @param newHasFooter 新的footer
     */
    public void setLoadState(boolean newState, boolean newHasFooter) {
        // Skips notifyDataSetChanged when neither value changes, so repeated calls with the same
        // state do not redraw the list.
        if (isLoading != newState || hasFooter != newHasFooter) {

            isLoading = newState;
            hasFooter = newHasFooter;
            notifyDataSetChanged();
        }
    }

    public static class LoadMoreHolder extends RecyclerView.ViewHolder {

        public final TextView text;
        public final ProgressWheel progressWheel;
        public LinearLayout container;

        public LoadMoreHolder(View itemView) {
            super(itemView);
            progressWheel = (ProgressWheel) itemView.findViewById(R.id.progress_view);
            text = (TextView) itemView.findViewById(R.id.tv_content);
            container = (LinearLayout) itemView.findViewById(R.id.linearLayout);
        }
    }

    public static class LoadingHolder extends RecyclerView.ViewHolder {

        public final TextView text;


        public LoadingHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }
}
