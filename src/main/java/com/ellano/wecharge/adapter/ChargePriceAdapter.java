/*
 * Shows a list of GSChargePriceEntity charge options, with selection kept in each entity's own
 * selectItem flag. getView recycles rows through a ChargePriceHolder tag, then styles each row by
 * position and selection. Position 0 shows a single price text, every other row shows a price
 * layout with price and discount texts, and selected rows get white text and the click background.
 * A click reports the position to the registered OnPriceSelectedListener, clears every flag, and
 * toggles the clicked entity from the state captured at bind time. It then calls
 * notifyDataSetChanged so all rows restyle.
 */
package com.ellano.wecharge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSChargePriceEntity;
import com.ellano.wecharge.R;

import java.util.ArrayList;

public class ChargePriceAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private ArrayList<GSChargePriceEntity> items;

    /**
     * Optional and null until setOnPriceSelectedListener is called; clicks still update selection
     * without it.
     */
    private OnPriceSelectedListener listener;

    public ChargePriceAdapter(Context context, ArrayList<GSChargePriceEntity> items) {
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
    public View getView( final int position, View convertView, ViewGroup parent) {
        final GSChargePriceEntity entity = items.get(position);
        // Read before the click handler clears all flags; reading inside the handler after the
        // clearing loop would always see false, so the clicked entity could never be deselected.
        final boolean selected = entity.isSelectItem();
        ChargePriceHolder holder;
        if (convertView == null) {
            holder = new ChargePriceHolder();

            convertView = inflater.inflate(R.layout.activity_charge_pay_item, null, false);
            holder.timeText = (TextView) convertView.findViewById(R.id.charge_time) ;
            holder.priceText = (TextView) convertView.findViewById(R.id.charge_price);
            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.charge_item_layout);
            holder.priceLayout = (RelativeLayout) convertView.findViewById(R.id.price_layout);
            holder.norPriceText = (TextView) convertView.findViewById(R.id.charge_nor_price_tv);
            holder.norDiscountText = (TextView) convertView.findViewById(R.id.charge_nor_dis_tv);

            convertView.setTag(holder);
        } else {
            holder = (ChargePriceHolder) convertView.getTag();
        }

        // Position 0 shows priceText alone and hides priceLayout, other positions do the reverse.
        // Each branch sets both visibilities and every colour because a recycled row may come from
        // the other kind of position.
        if (position == 0) {
            holder.priceText.setVisibility(View.VISIBLE);
            holder.priceLayout.setVisibility(View.GONE) ;
            if (selected) {
                holder.timeText.setTextColor(context.getResources().getColor(R.color.white_color) );
                holder.priceText.setTextColor(context.getResources().getColor(R.color.white_color));
                holder.itemLayout.setBackgroundResource(R.drawable.bg_click_selector);
            } else {
                holder.timeText.setTextColor(context.getResources().getColor(R.color.confirm_bg_color) );
                holder.priceText.setTextColor(context.getResources().getColor(R.color.confirm_bg_color));
                holder.itemLayout.setBackgroundResource(R.drawable.bg_selector);
            }

        } else {
            holder.priceText.setVisibility(View.GONE);
            holder.priceLayout.setVisibility(View.VISIBLE);
            if (!selected) {
                holder.timeText.setTextColor(context.getResources().getColor(R.color.confirm_bg_color) );
                holder.norPriceText.setTextColor(context.getResources().getColor(R.color.confirm_bg_color));
                holder.norDiscountText.setTextColor(context.getResources().getColor(R.color.confirm_bg_color));
                holder.itemLayout.setBackgroundResource(R.drawable.bg_selector);
            } else {
                holder.timeText.setTextColor(context.getResources().getColor(R.color.white_color) );
                holder.norPriceText.setTextColor(context.getResources().getColor(R.color.white_color));
                holder.norDiscountText.setTextColor(context.getResources().getColor(R.color.white_color));
                holder.itemLayout.setBackgroundResource(R.drawable.bg_click_selector);
            }
        }

        // All four texts are set on every row, even the hidden ones, so a recycled row that
        // switches layout already holds current text.
        holder.timeText.setText(entity.getChargeTime());
        holder.priceText.setText(entity.getPriceStr());
        holder.norPriceText.setText(entity.getPriceStr());
        holder.norDiscountText.setText(entity.getDiscountStr());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before the flags change, so it sees the old selection if
                // it reads the entities, and it receives the position even when the click
                // deselects.
                if (null != listener) {
                    listener.onPriceSelected(position);
                }

                // Example: items A (selected) and B. Clicking B: selected was false, both are
                // cleared, then B is set true. Clicking A instead: selected was true, both are
                // cleared and A stays false, so nothing is selected.
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).setSelectItem(false);
                }

                entity.setSelectItem(selected?false:true); //修改条目状态：非选择即选择，选择即为非选择

                notifyDataSetChanged();
            }

        });

        return convertView;
    }


    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setOnPriceSelectedListener(OnPriceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 通知activity监听条目价格
     */
    public interface OnPriceSelectedListener{
        void onPriceSelected(int position);
    }

    class ChargePriceHolder {
        private TextView timeText;
        private TextView priceText;
        private RelativeLayout itemLayout;
        private RelativeLayout priceLayout;
        private TextView norPriceText;
        private TextView norDiscountText;
    }
}
