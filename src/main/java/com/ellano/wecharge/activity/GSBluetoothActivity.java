/*
 * An activity that only runs the base onCreate; it sets no layout and adds no behaviour.
 */
package com.ellano.wecharge.activity;

import android.os.Bundle;

import com.ellano.wecharge.base.BaseActivity;

public class GSBluetoothActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
