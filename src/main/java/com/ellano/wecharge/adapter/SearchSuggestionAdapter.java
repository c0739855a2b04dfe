/*
 * Shows place search suggestions in a RecyclerView built on LoadMoreAdapter. The
 * createItemViewHolder and bindItemViewHolder overrides delegate to methods that inflate a row
 * with two texts and fill it with a SearchResultData's title and address. Each bound row stores
 * its position and data as view tags. The adapter itself is the click handler for every row: it
 * reads those tags back and forwards them to the listener given through setClickListener.
 */
package com.ellano.wecharge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.inteface.OnItemClickListener;
import com.tencent.lbssearch.object.result.SearchResultObject;

/**
 * 搜索补全adapter
 */
public class SearchSuggestionAdapter extends LoadMoreAdapter implements View.OnClickListener {
    private OnItemClickListener clickListener;
    private Context context;

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int type) {
        return createSuggestionViewHolder(parent, type);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast assumes the holder came from createSuggestionViewHolder.
        bindViewHolder((SuggestionViewHolder) holder, position);
    }

    public SearchSuggestionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Only HEADER_TYPE_NORMAL gets a holder; any other type returns null. Each row reuses this adapter as
     * its click listener.
     */
    public SuggestionViewHolder createSuggestionViewHolder(ViewGroup parent, int type) {
        switch (type) {
            case HEADER_TYPE_NORMAL:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_list_item, parent, false);
                view.setOnClickListener(this);
                return new SuggestionViewHolder(view, false);
            default:
                break;
        }
        return null;
    }

    public void bindViewHolder(SuggestionViewHolder holder, int position) {
        try {
            // Any failure here, such as an item that is not a SearchResultData, is only printed,
            // and the row keeps what it showed before.
            SearchResultObject.SearchResultData data = (SearchResultObject.SearchResultData)getItem(position);
            // Tags are rewritten on every bind, so a recycled view reports its current position
            // and item. The data goes under a keyed tag so it does not overwrite the position.
            holder.itemView.setTag(position);
            holder.itemView.setTag(R.id.item_view, data);
            bindData(data, holder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The plain tag holds an Integer set during binding and is unboxed here; clicks are
        // dropped when no listener is set.
        int position = (int) view.getTag();
        if (clickListener != null) {
            clickListener.onItemClick(view, view.getTag(R.id.item_view), position);
        }
    }

    private void bindData(SearchResultObject.SearchResultData data, SuggestionViewHolder suggestionViewHolder) {
        suggestionViewHolder.titleView.setText(data.title);
        suggestionViewHolder.addressView.setText(data.address);
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView addressView;

        public SuggestionViewHolder(View itemView, boolean useDefault) {
            super(itemView);
            // With useDefault true the text views stay null; createSuggestionViewHolder always
            // passes false.
            if (!useDefault) {
                titleView = (TextView) itemView.findViewById(R.id.label);
                addressView = (TextView) itemView.findViewById(R.id.desc);
            }
        }
    }
}
