/*
 * Lets the user pick a charging duration before a charge starts. onCreate builds three fixed price
 * rows and shows them through ChargePriceAdapter. It keeps the chosen duration in chargeTime,
 * which both the adapter's selection callback and a tap on a row update. The charge button passes
 * the device MAC address from the launching intent, the duration and the mode "charge" to
 * GSConnectChargeActivity, then closes this page.
 */
package com.ellano.wecharge.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellano.wecharge.Entity.GSChargePriceEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.adapter.ChargePriceAdapter;

import java.util.ArrayList;

/**
 * 订购充电收费标准
 */
public class GSChargeActivity extends Activity {
    private ListView listView;
    private TextView chargeButton;
    //充电时间
    private int chargeTime = 1800;
    private String macAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        listView = (ListView) findViewById(R.id.listview);
        chargeButton = (TextView) findViewById(R.id.charge_btn);
        // getStringExtra returns null when the launching intent lacks this extra, and that null is
        // passed on unchanged.
        macAddress = getIntent().getStringExtra("macAddress");


        ArrayList<GSChargePriceEntity> priceList = new ArrayList<>();
        GSChargePriceEntity freePrice = new GSChargePriceEntity(true,"充电30分钟", "免费","");
        GSChargePriceEntity hourPrice = new GSChargePriceEntity(false,"充电60分钟","￥0.01","￥1.00");
        GSChargePriceEntity twoHourPrice =new GSChargePriceEntity(false,"充电120分钟","￥0.5","￥2.00");
        priceList.add(freePrice);
        priceList.add(hourPrice);
        priceList.add(twoHourPrice);

        ChargePriceAdapter chargePriceAdapter = new ChargePriceAdapter(this,priceList);
        listView.setAdapter(chargePriceAdapter);

        chargePriceAdapter.setOnPriceSelectedListener(new ChargePriceAdapter.OnPriceSelectedListener() {
            @Override
            public void onPriceSelected(int position) {
                // Positions follow the order of priceList above. For example, the second row is
                // position 1 and sets 3600. Any position other than 0, 1 or 2 leaves chargeTime as
                // it was.
                switch (position){
                    case 0:
                        chargeTime = 1800;
                        break;
                    case 1:
                        chargeTime = 3600;
                        break;
                    case 2:
                        chargeTime = 7200;
                        break;
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same mapping as the adapter callback, so a tap anywhere on a row
                // selects its duration; the two switches have to be changed together.
                switch (position){
                    case 0:
                        chargeTime = 1800;
                        break;
                    case 1:
                        chargeTime = 3600;
                        break;
                    case 2:
                        chargeTime = 7200;
                        break;
                }

            }
        });

        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GSChargeActivity.this, GSConnectChargeActivity.class);
                intent.putExtra("macAddress",macAddress);
                intent.putExtra("chargeTime", chargeTime);
                intent.putExtra("params","charge");
                startActivity(intent);
                finish();
            }
        });
    }


}
