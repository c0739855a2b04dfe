/*
 * Displays name and value pairs from GSUseDetailEntity objects as two-text rows inflated from
 * activity_paysult_item. Rows are recycled through a UseDetailHolder stored in each view's tag,
 * and no click handling is attached.
 */
package com.ellano.wecharge.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSUseDetailEntity;
import com.ellano.wecharge.R;

import java.util.ArrayList;

public class UseDetailAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Read live by getCount and getView, so the caller must notify the adapter after changing it.
     */
    private ArrayList<GSUseDetailEntity> items;

    public UseDetailAdapter(Context context, ArrayList<GSUseDetailEntity> items) {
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
        // Returns the position rather than the entity, the same value getItemId gives.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GSUseDetailEntity entity = items.get(position);
        UseDetailHolder holder ;

        // The layout is inflated and both TextViews are cached only when there is no view to
        // recycle; recycled rows reuse the cached holder.
        if (convertView == null) {
            holder = new UseDetailHolder() ;

            convertView = inflater.inflate(R.layout.activity_paysult_item, null, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.usedetail_tv);
            holder.valueText = (TextView) convertView.findViewById(R.id.usevalue_tv);

            convertView.setTag(holder);
        } else {
            holder = (UseDetailHolder) convertView.getTag();
        }
        // Both texts are set on every bind, overwriting whatever a recycled row last showed.
        holder.nameText.setText(entity.getUsedetailName());
        holder.valueText.setText(entity.getUsedetailValue());

        return convertView ;
    }

    class UseDetailHolder {
        private TextView nameText;
        private TextView valueText;
    }
}
