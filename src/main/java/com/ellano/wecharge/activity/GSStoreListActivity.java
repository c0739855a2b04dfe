/*
 * Shows a store list handed over through shared preferences: the JSON saved under storeListDataKey
 * is parsed with Gson into GSShopItemEntity items and bound to the list view, and the saved value
 * is then cleared so the same data is read only once.
 */
package com.ellano.wecharge.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ellano.wecharge.Entity.GSShopItemEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.adapter.ShopListAdapter;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.utils.SpUtils;
import com.ellano.wecharge.view.ActionBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GSStoreListActivity extends BaseActivity {
    private ListView listView;
    private ActionBar actionBar;
    private ArrayList<GSShopItemEntity> shopItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_storelist);
        // The tracker is given page id 1001 and name index, while the page view sent right after
        // uses 1004 and shoplist.
        pageTracker.setPageId("1001");
        pageTracker.setPageName("index");

        reportPageView("1004", "shoplist");

        actionBar = (ActionBar) findViewById(R.id.store_actionbar);
        listView = (ListView) findViewById(R.id.storelistview);

        actionBar.setTitle("附近门店列表");
        actionBar.setOnClickHomeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String jsonStores = (String) SpUtils.getValue(this.getApplicationContext(), SpUtils.storeListDataKey, "");
        Gson gson = new Gson();
        // With the empty default string Gson returns null, so no adapter is set and the list stays
        // empty.
        shopItems = gson.fromJson(jsonStores, new TypeToken<List<GSShopItemEntity>>() {
        }.getType());
        if (shopItems != null && shopItems.size() > 0) {
            // The stored value is cleared only when at least one item was parsed.
            SpUtils.putValue(this.getApplicationContext(), SpUtils.storeListDataKey, "");
            ShopListAdapter adapter = new ShopListAdapter(GSStoreListActivity.this, shopItems);
            listView.setAdapter(adapter);
        }
    }
}
