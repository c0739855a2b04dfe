/*
 * Shows a menu of three fixed entries through PersonCenterAdapter and attaches click listeners to
 * the menu and to the header image. The item listener's switch has no action in any branch, and
 * the header listener's body is empty, so taps change nothing on screen.
 */
package com.ellano.wecharge.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.adapter.PersonCenterAdapter;

import java.util.ArrayList;

public class GSPersonCenterActivity extends Activity {

    private ListView menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personcenter);

        menuList = (ListView) findViewById(R.id.center_listview);
        // The order of adds sets each entry's position, so 0 is the wallet, 1 the coupons and 2
        // the orders; case 3 in the listener matches no entry.
        ArrayList<MenuItem> items = new ArrayList<>();
        // The third argument sets showArrow; only the wallet entry passes false.
        items.add(new MenuItem(R.mipmap.icon_wallet,"我的钱包",false));
        items.add(new MenuItem(R.mipmap.icon_coupon,"我的卡券",true));
        items.add(new MenuItem(R.mipmap.icon_order,"我的订单",true));
        PersonCenterAdapter adapter = new PersonCenterAdapter(this,items);
        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                }
            }
        });

        findViewById(R.id.iv_header).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Holds one menu entry's icon resource, title and arrow flag; all three are fixed at
     * construction and exposed only through getters.
     */
    public class MenuItem{
        private int iconRes;
        private String title;
        private boolean showArrow;

        public MenuItem(int iconRes, String title, boolean showArrow) {
            this.iconRes = iconRes;
            this.title = title;
            this.showArrow = showArrow;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }

        public boolean isShowArrow() {
            return showArrow;
        }
    }

}
