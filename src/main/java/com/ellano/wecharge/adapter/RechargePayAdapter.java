/*
 * Shows payment methods from GSReChargeActivity.PayMethodItem objects as rows with an icon, a
 * label and a check image, reusing rows through a RechargePayHolder tag. The check image switches
 * between icon_selected and a white oval according to each item's selected flag. A tap clears
 * every flag, reads the tapped item's flag after that clearing, sets it to the opposite and calls
 * notifyDataSetChanged.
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
import com.ellano.wecharge.activity.GSReChargeActivity;

import java.util.ArrayList;

public class RechargePayAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater inflater;

    /**
     * Shared with the caller by reference; the adapter has no callback, so the chosen method is
     * found by reading the items' selected flags.
     */
    private ArrayList<GSReChargeActivity.PayMethodItem> items;

    public RechargePayAdapter(Context context,
                               ArrayList<GSReChargeActivity.PayMethodItem> items) {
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
        final GSReChargeActivity.PayMethodItem item = items.get(position);
        RechargePayHolder holder;
        if (convertView == null) {
            holder = new RechargePayHolder() ;

            convertView = inflater.inflate(R.layout.activity_recharge_list_item, null, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.pay_img);
            holder.text = (TextView) convertView.findViewById(R.id.pay_tv) ;
            holder.checkImg = (ImageView) convertView.findViewById(R.id.wxpay_oval);

            convertView.setTag(holder);
        } else {
            holder = (RechargePayHolder) convertView.getTag();
        }

        holder.icon.setBackgroundResource(item.getIconRes());
        holder.text.setText(item.getLabel());
        // The check image is set in both branches so a recycled row never keeps the previous
        // method's state.
        if (item.isSelected()) {
            holder.checkImg.setBackgroundResource(R.mipmap.icon_selected);
        } else {
            holder.checkImg.setBackgroundResource(R.drawable.bg_white_oval);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).setSelected(false);
                }
                // Because the flag is read after all flags are cleared, select is false and the
                // tapped method ends up selected; tapping the selected method again keeps it
                // selected.
                boolean select = item.isSelected();
                item.setSelected(select?false:true);

                // Refreshes every row so the old selection's check image reverts to the white
                // oval.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    class RechargePayHolder {
        private ImageView icon;
        private TextView text;
        private ImageView checkImg;
    }
}
