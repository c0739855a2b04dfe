/*
 * Fills a grid with four fixed amounts and a list with two payment methods, each through its own
 * adapter. In both lists only the first entry starts selected. PayMethodItem and AmountItem carry
 * a selected flag with a setter, so the selection can be changed after construction.
 */
package com.ellano.wecharge.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.adapter.RechargeAmountAdapter;
import com.ellano.wecharge.adapter.RechargePayAdapter;

import java.util.ArrayList;

public class GSReChargeActivity extends Activity {

    private GridView amountGrid;
    private ListView payMethodList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        amountGrid = (GridView) findViewById(R.id.gridView);
        payMethodList = (ListView) findViewById(R.id.pay_list);

        // Amounts are kept as display text with the unit already attached, so nothing numeric is
        // stored.
        ArrayList<AmountItem> items = new ArrayList<>();
        // Only this first amount starts selected, so the grid opens with it chosen.
        items.add(new AmountItem("5元",true));
        items.add(new AmountItem("10元",false));
        items.add(new AmountItem("20元",false));
        items.add(new AmountItem("50元",false));
        RechargeAmountAdapter adapter = new RechargeAmountAdapter(this,items);
        amountGrid.setAdapter(adapter);

        ArrayList<PayMethodItem> methodItems = new ArrayList<>();
        // Only the first payment method starts selected; the list's order is the display order.
        methodItems.add(new PayMethodItem(R.mipmap.icon_wechat,"微信支付",true));
        methodItems.add(new PayMethodItem(R.mipmap.icon_alipay,"支付宝支付",false));
        RechargePayAdapter payAdapter = new RechargePayAdapter(this,methodItems);
        payMethodList.setAdapter(payAdapter);
    }

    /**
     * One payment option: an icon resource and a label fixed at construction, and a selected flag
     * that setSelected can change later.
     */
    public class PayMethodItem{
        private int iconRes;
        private String label;
        private boolean selected;

        public PayMethodItem(int iconRes, String label, boolean selected) {
            this.iconRes = iconRes;
            this.label = label;
            this.selected = selected;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }


    /**
     * One amount choice: the display text and a selected flag, both package-visible fields, with
     * setSelected able to change the flag later.
     */
    public class AmountItem{
        String amount;
        boolean selected;

        public AmountItem(String amount, boolean selected) {
            this.amount = amount;
            this.selected = selected;
        }

        public String getAmount() {
            return amount;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
