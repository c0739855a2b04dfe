/*
 * Lists menu entries from GSPersonCenterActivity.MenuItem objects, reusing rows through a
 * PersonCenterHolder kept in each view's tag. Each row gets its icon and title, then either an
 * arrow image or a money text depending on isShowArrow. A click on the row at position 0 starts
 * GSMyWalletActivity from the adapter's context, and clicks on other positions do nothing.
 */
package com.ellano.wecharge.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.activity.GSMyWalletActivity;
import com.ellano.wecharge.activity.GSPersonCenterActivity;

import java.util.ArrayList;

public class PersonCenterAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Held by reference; its order decides which entry opens the wallet, because the click handler
     * switches on position rather than on the item.
     */
    private ArrayList<GSPersonCenterActivity.MenuItem> items;

    public PersonCenterAdapter(Context context,
                               ArrayList<GSPersonCenterActivity.MenuItem> items) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GSPersonCenterActivity.MenuItem item = items.get(position);
        PersonCenterHolder holder;

        // Without a view to recycle, the layout is inflated and its four children are looked up
        // once and cached in the holder; recycled rows take the holder from the tag.
        if (convertView == null) {
            holder = new PersonCenterHolder();

            convertView = inflater.inflate(R.layout.activity_personcenter_item, null, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.person_item_img);
            holder.name = (TextView) convertView.findViewById(R.id.person_item_name);
            holder.arrow = (ImageView) convertView.findViewById(R.id.person_item_arrow);
            holder.money = (TextView) convertView.findViewById(R.id.person_item_money);

            convertView.setTag(holder);
        } else {
            holder = (PersonCenterHolder) convertView.getTag();
        }
        holder.icon.setBackgroundResource(item.getIconRes());
        holder.name.setText(item.getTitle());

        // Both branches set both visibilities because a recycled row may have shown the other
        // variant; every row without an arrow shows the same fixed money string.
        if (item.isShowArrow()) {
            holder.arrow.setVisibility(View.VISIBLE);
            holder.money.setVisibility(View.GONE);
            holder.arrow.setBackgroundResource(R.mipmap.icon_arrow);
        } else {
            holder.arrow.setVisibility(View.GONE);
            holder.money.setVisibility(View.VISIBLE);
            holder.money.setText("0.01元");
        }
        // A new listener is set on every bind, so a recycled view's click uses the position it was
        // last bound to.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only case 0 is handled; other positions leave the switch without any effect.
                switch (position) {
                    case 0: { //我的钱包
                        Intent intent = new Intent(context, GSMyWalletActivity.class);
                        context.startActivity(intent);
                        break;
                    }
                }
            }
        });
        return convertView;
    }

    class PersonCenterHolder {
        private ImageView icon;
        private TextView name;
        private ImageView arrow;
        private TextView money;
    }
}
