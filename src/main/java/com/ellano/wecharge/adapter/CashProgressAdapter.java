/*
 * Supplies rows for a list of cash-progress steps, taken from a caller-owned ArrayList of
 * GSCashProgressActivity.CashProgressItem. getView inflates activity_cash_progress_item only when
 * no recycled view is offered and caches the row's child views in a CashProgressHolder stored as
 * the view's tag. It then fills the icon, title, date and description from the item at that
 * position. progressView is hidden on the last row and shown on every other row.
 */
package com.ellano.wecharge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSCashProgressActivity;

import java.util.ArrayList;

public class CashProgressAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Held by reference, not copied, and read live by getCount and getView, so the caller must
     * notify the adapter after changing it.
     */
    private ArrayList<GSCashProgressActivity.CashProgressItem> items;

    public CashProgressAdapter(Context context,
                             ArrayList<GSCashProgressActivity.CashProgressItem> items) {

        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index itself, not the item; code that needs the item's data must
        // index items directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GSCashProgressActivity.CashProgressItem item = items.get(position);
        CashProgressHolder holder;

        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // children looked up once; recycled rows get the cached holder back from the tag.
        if (convertView == null) {
            holder = new CashProgressHolder();

            convertView = inflater.inflate(R.layout.activity_cash_progress_item, null, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.cash_progress_img);
            holder.progressView = convertView.findViewById(R.id.progressView);
            holder.status = (TextView) convertView.findViewById(R.id.cash_progress_status);
            holder.time = (TextView) convertView.findViewById(R.id.cash_progress_time);
            holder.tip = (TextView) convertView.findViewById(R.id.cash_progress_tip);

            convertView.setTag(holder);
        } else {
            holder = (CashProgressHolder) convertView.getTag();
        }
        holder.icon.setBackgroundResource(item.getIconRes());
        holder.status.setText(item.getTitle());
        holder.time.setText(item.getDate());
        holder.tip.setText(item.getDescription());

        // Example: with 3 items, positions 0 and 1 show progressView and position 2 hides it. Both
        // branches set visibility because a recycled row may carry the other state.
        if (position == items.size()-1) {
            holder.progressView.setVisibility(View.GONE);
        } else {
            holder.progressView.setVisibility(View.VISIBLE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return convertView;
    }

    class CashProgressHolder {
        private ImageView icon;
        private View progressView;
        private TextView status;
        private TextView time;
        private TextView tip;
    }
}
