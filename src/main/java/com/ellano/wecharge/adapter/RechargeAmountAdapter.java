/*
 * Shows selectable recharge amounts from GSReChargeActivity.AmountItem objects and styles each row
 * by its selected flag, reusing rows through a RechargeAmountHolder tag. Tapping a row clears the
 * flag on every item, then flips the tapped item's flag from the value read after that clearing.
 * It then refreshes the list, so a tap leaves the tapped item as the only one selected.
 */
package com.ellano.wecharge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSReChargeActivity;

import java.util.ArrayList;

public class RechargeAmountAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Held by reference; the selected flags set by taps are written into these same objects, where
     * the caller can read them.
     */
    private ArrayList<GSReChargeActivity.AmountItem> items;

    public RechargeAmountAdapter(Context context,
                           ArrayList<GSReChargeActivity.AmountItem> items) {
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
        final GSReChargeActivity.AmountItem item = items.get(position);
        RechargeAmountHolder holder;

        if (convertView == null) {
            holder = new RechargeAmountHolder();

            convertView = inflater.inflate(R.layout.activity_recharge_item, null, false);
            holder.text = (TextView) convertView.findViewById(R.id.charge_item_tv);

            convertView.setTag(holder);
        } else {
            holder = (RechargeAmountHolder) convertView.getTag();
        }
        holder.text.setText(item.getAmount());
        // Selected rows get confirm_bg_color behind white text, others charge_item_bg_color with
        // lineColor text; both branches set both colours because rows are recycled.
        if (item.isSelected()) {
            holder.text.setBackgroundColor(context.getResources().getColor(R.color.confirm_bg_color));
            holder.text.setTextColor(context.getResources().getColor(R.color.white_color));
        } else {
            holder.text.setBackgroundColor(context.getResources().getColor(R.color.charge_item_bg_color));
            holder.text.setTextColor(context.getResources().getColor(R.color.lineColor));
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).setSelected(false);
                }

                // Read after every flag was cleared, so select is false here and the tapped item
                // is set true. Example: items A, B and C with B selected; tapping B selects B
                // again, and tapping C leaves only C selected.
                boolean select = item.isSelected();
                item.setSelected(select?false:true);

                // Redraws all visible rows so the previously selected one loses its highlight.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    class RechargeAmountHolder {
        private TextView text;
    }
}
