/*
 * Builds its rows in code. Each item becomes a horizontal row with the name on the left and the
 * value aligned to the end, and the two halves share the width equally. setData clears the old
 * rows first, so calling it again replaces the content rather than adding to it.
 */
package com.ellano.wecharge.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSOrderDetailShowItemEntity;
import com.ellano.wecharge.utils.DensityUtils;

import java.util.List;

/**
 * 订单详情列表：每一项一行，左边名称、右边值；setData 时替换全部行。
 */
public class OrderDetailListLay extends LinearLayout {

    public OrderDetailListLay(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public OrderDetailListLay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setData(List<GSOrderDetailShowItemEntity> items) {
        removeAllViews();
        // A null list leaves the view empty, because the old rows are already gone.
        if (items == null) {
            return;
        }
        // 10 dp of padding on every side of each row, converted to pixels once for the whole list.
        int padding = DensityUtils.dpToPxWithContext(getContext(), 10);
        for (GSOrderDetailShowItemEntity item : items) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setPadding(padding, padding, padding, padding);
            TextView nameView = new TextView(getContext());
            nameView.setText(item.getItemName());
            // Width 0 with weight 1 on both text views splits the row in half, whatever the text
            // lengths.
            row.addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView valueView = new TextView(getContext());
            valueView.setGravity(Gravity.END);
            valueView.setText(item.getItemValue());
            row.addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(row);
        }
    }
}
