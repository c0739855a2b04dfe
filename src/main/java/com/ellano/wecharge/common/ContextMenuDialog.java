/*
 * Shows an action sheet anchored to the bottom of the screen, whose rows are built in code from
 * items added with addItem. The constructor sets up the window and an empty vertical container.
 * The row views are created on the first show: an optional title, items separated by dividers, and
 * a separate cancel row when the dialog is cancelable. A click on an item row dismisses the dialog
 * and reports the item's label, value and extra, plus resultCode and the anchor view, to the
 * listener. The title and items must be set before the first show.
 */
package com.ellano.wecharge.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public final class ContextMenuDialog extends Dialog implements View.OnClickListener {
    private List<MenuItem> items = new ArrayList<>();

    private OnMenuItemClickListener listener;
    private boolean cancelable;
    private View anchorView;
    private String title;
    private LinearLayout container;

    /**
     * Ten dp converted to pixels once per dialog; used for the container and row padding and for
     * the cancel row's top margin.
     */
    private final int padding = DensityUtils.dpToPx(10.0F);

    private LinearLayout.LayoutParams dividerParams;

    /**
     * Not read by the dialog itself; passed unchanged to every listener call, so a caller can tell
     * its menus apart.
     */
    public int resultCode;

    /**
     * The anchor view's context is cast to Activity, so the view must belong to an Activity; row
     * views are later created with that owner activity.
     */
    public ContextMenuDialog(View view, boolean cancelable, OnMenuItemClickListener listener) {
        super(view.getContext(), R.style.context_munu_dialog);
        this.listener = listener;
        this.cancelable = cancelable;
        anchorView = view;
        setOwnerActivity((Activity) view.getContext());
        buildLayout();
    }

    private void buildLayout() {
        container = new LinearLayout(getContext());
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container.setPadding(padding, padding, padding, padding);
        container.setOrientation(LinearLayout.VERTICAL);

        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // In landscape the menu takes half of the screen width
        if (getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            // Half the screen width by a right shift, e.g. 1080 gives 540; in portrait the width
            // is left as the window sets it.
            lp.width = DensityUtils.getScreenWidth() >> 1;
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        setContentView(container);

        // A cancelable menu also closes on outside touches; otherwise back presses and outside
        // touches do not cancel it.
        if (cancelable) {
            setCanceledOnTouchOutside(true);
        } else {
            setCancelable(cancelable);
        }
    }

    public final void addItem(int value, int extra, CharSequence label) {
        items.add(new MenuItem(value, extra, label));
    }

    @Override
    public final void show() {
        // With no items the dialog is never shown. The child-count check builds the views only
        // once, so items added after the first show never appear.
        int itemnum = items.size();
        if (itemnum > 0) {
            if (container.getChildCount() == 0) {
                if (title != null && !title.isEmpty()) addTitleView();
                for (int i = 0; i < itemnum; ++i) {
                    addMenuItem(i, itemnum);
                }
                if (cancelable) {
                    addCancelButton();
                }
            }
            super.show();
        }
    }

    private void addTitleView() {
        TextView textView = new TextView(getOwnerActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(title);
        container.addView(textView);
    }

    private void addCancelButton() {
        TextView itemView = createItemView();
        itemView.setBackgroundResource(R.drawable.selector_button_single);
        // This row has no tag, so a click on it only dismisses, without calling the listener.
        itemView.setText("取消");

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = padding;
        itemView.setLayoutParams(lp);

        container.addView(itemView);
    }

    private void addMenuItem(int index, int itemNumber) {
        TextView itemView = createItemView();
        // The tag is the item's index, which onClick uses to look the item up again.
        itemView.setTag(index);
        MenuItem item = items.get(index);
        itemView.setText(item.label);
        if (item.highlighted) {
            itemView.setTextColor(Color.RED);
        }

        // A one-pixel divider goes before every item except the first; all dividers share one
        // LayoutParams object.
        if (index > 0) {
            View divider = new View(getOwnerActivity());
            divider.setBackgroundColor(Color.parseColor("#e2e2e6"));
            if (dividerParams == null)
                dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            divider.setLayoutParams(dividerParams);
            container.addView(divider);
        }

        // Picks the background shape by position: with three items, index 0 gets top, 1 gets
        // middle and 2 gets bottom; a lone item gets the single shape.
        if (itemNumber == 1) {
            itemView.setBackgroundResource(R.drawable.selector_button_single);
        } else if (index == 0) {
            itemView.setBackgroundResource(R.drawable.selector_button_top);
        } else if (index == itemNumber - 1) {
            itemView.setBackgroundResource(R.drawable.selector_button_bottom);
        } else {
            itemView.setBackgroundResource(R.drawable.selector_button_middle);
        }
        container.addView(itemView);
    }

    private TextView createItemView() {
        TextView itemView = new TextView(getOwnerActivity());
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        itemView.setTextColor(Color.parseColor("#007aff"));
        itemView.setGravity(Gravity.CENTER);
        itemView.setPadding(padding, padding, padding, padding);
        itemView.setOnClickListener(this);
        return itemView;
    }

    @Override
    public final void onClick(View v) {
        dismiss();
        // Dismisses first, then reports. The callback is skipped for rows without a tag, such as
        // the cancel row, and when the listener is null.
        if (listener != null && v.getTag() != null) {
            MenuItem menuItem = items.get((int) v.getTag());
            listener.onMenuItemClick(anchorView, menuItem.label, menuItem.value, menuItem.extra, resultCode);
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(View anchorView, CharSequence label, int value, int extra, int resultCode);
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Only stored; show draws it when non-empty, and a null title throws on toString.
        this.title = title.toString();
    }

    private final static class MenuItem {
        int value;
        int extra;
        CharSequence label;
        boolean highlighted;

        public MenuItem(int value, int extra, CharSequence label) {
            this.value = value;
            this.extra = extra;
            this.label = label;
        }
    }
}
