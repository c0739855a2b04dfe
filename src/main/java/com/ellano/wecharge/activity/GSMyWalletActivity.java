/*
 * Wallet screen with two entry points: the recharge button opens the recharge screen, and the cash
 * row opens the cash-progress screen.
 */
package com.ellano.wecharge.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.wecharge.R;

public class GSMyWalletActivity  extends Activity{
    private TextView rechargeButton;
    private RelativeLayout cashLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywallet);

        rechargeButton = (TextView) findViewById(R.id.recharge_tv);
        cashLayout = (RelativeLayout) findViewById(R.id.cash_layout);

        // Each tap starts a new activity and keeps the wallet on the back stack.
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GSMyWalletActivity.this, GSReChargeActivity.class);
                startActivity(intent);
            }
        });
        // The whole row layout is the tap target, not only its text.
        cashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GSMyWalletActivity.this, GSCashProgressActivity.class);
                startActivity(intent);
            }
        });
    }
}
