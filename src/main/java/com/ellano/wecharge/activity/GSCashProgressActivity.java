/*
 * Lists the steps of a cash withdrawal. onCreate builds three fixed CashProgressItem entries, each
 * with an icon resource, title, date and description. It hands them in order to
 * CashProgressAdapter for the list view.
 */
package com.ellano.wecharge.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.adapter.CashProgressAdapter;

import java.util.ArrayList;

public class GSCashProgressActivity extends Activity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_progress);
        listView = (ListView) findViewById(R.id.cash_listview);

        ArrayList<CashProgressItem> cashProgressItemList = new ArrayList<>();

        CashProgressItem cashProgressItem1 = new CashProgressItem(R.mipmap.icon_deal_finish,"提交成功","2017-8-23","申请提交成功，请去我的钱包查看");
        CashProgressItem cashProgressItem2 = new CashProgressItem(R.mipmap.icon_deal_ing,"处理中","2017-8-23","申请提交成功，请去我的钱包查看");
        // The third step uses a drawable rather than a mipmap; iconRes is a plain resource id int,
        // so it can hold either kind.
        CashProgressItem cashProgressItem3 = new CashProgressItem(R.drawable.bg_gray_oval,"提现成功","2017-8-23","申请提交成功，请去我的钱包查看");

        cashProgressItemList.add(cashProgressItem1);
        cashProgressItemList.add(cashProgressItem2);
        cashProgressItemList.add(cashProgressItem3);


        // The adapter receives the rows in the order they were added above.
        CashProgressAdapter cashProgressAdapter = new CashProgressAdapter(this,cashProgressItemList);
        listView.setAdapter(cashProgressAdapter);
    }

    /**
     * A non-static inner class, so each item keeps a reference to the enclosing activity and can
     * only be built from an activity instance. Its fields are set once in the constructor and
     * exposed only through getters.
     */
    public class CashProgressItem{
        //状态图标
        private int iconRes;
        //状态标题
        private String title;
        //日期
        private String date;
        //描述
        private String description;


        public CashProgressItem(int iconRes, String title, String date, String description) {
            this.iconRes = iconRes;
            this.title = title;
            this.date = date;
            this.description = description;
        }

        public int getIconRes() {
            return iconRes;
        }
        public String getTitle() {
            return title;
        }
        public String getDate() {
            return date;
        }
        public String getDescription() {
            return description;
        }

    }
}
