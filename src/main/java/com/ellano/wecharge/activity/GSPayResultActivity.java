/*
 * Fills a ListView through UseDetailAdapter with seven rows, each built from the same fixed label
 * and value, and loads nothing from the Intent or the network.
 */
package com.ellano.wecharge.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.ellano.wecharge.Entity.GSUseDetailEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.adapter.UseDetailAdapter;

import java.util.ArrayList;

/**
 * 成功支付订单
 */
public class GSPayResultActivity extends Activity {

    /**
     * Filled once in onCreate before the adapter is created, so the adapter gets all seven rows
     * from the start.
     */
    private ArrayList<GSUseDetailEntity> useDetails = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paysult);
        listView = (ListView) findViewById(R.id.listview);
        // Each pass creates a new entity, so the list holds seven separate objects with equal
        // content.
        for (int i = 0; i < 7; i++) {
            String itemName = "充电时长:";
            String value = "1小时";
            GSUseDetailEntity useDetail = new GSUseDetailEntity(itemName,value);
            useDetails.add(useDetail);
        }
        UseDetailAdapter adapter = new UseDetailAdapter(this,useDetails);
        listView.setAdapter(adapter);
    }
}
