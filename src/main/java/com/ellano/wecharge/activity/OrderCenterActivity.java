/*
 * Empty FragmentActivity that overrides only the two-argument onCreate taking a persistent state
 * bundle, passes both bundles straight to the superclass and sets no layout.
 */
package com.ellano.wecharge.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;

public class OrderCenterActivity extends FragmentActivity{
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
