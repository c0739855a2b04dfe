// Stand-in for the QR scanner screen com.google.zxing.activity.CaptureActivity. Its camera is a stand-in: it
// "sees" the text last given to setSeenText (a test or the start command sets it; null = nothing in view).
// What follows a scan is the app's routing: a scan asked for by a web page (extra ActionFromType "webview")
// returns the charger MAC as extra "chargeMac" with result code 120; any other scan puts the MAC in
// AppConfig.macAddress and starts the connect flow. Seeing nothing, it finishes with RESULT_CANCELED.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ellano.wecharge.activity.GSConnectChargeActivity;
import com.ellano.wecharge.utils.AppConfig;

public class CaptureActivity extends Activity {
    private static volatile String seenText;

    public static void setSeenText(String text) {
        seenText = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The text is read once, as the screen opens, and stays static between launches, so every
        // later scan sees it until setSeenText changes it; the scanner it imitates decodes camera
        // frames after the screen opens.
        String mac = seenText;
        if (mac == null || mac.trim().length() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mac = mac.trim();
        Intent received = getIntent();
        if ("webview".equals(received.getStringExtra("ActionFromType"))) {
            Intent data = new Intent();
            data.putExtra("chargeMac", mac);
            setResult(120, data);
        } else {
            AppConfig.macAddress = mac;
            Intent intent = new Intent(this, GSConnectChargeActivity.class);
            intent.putExtra("params", "connect");
            intent.putExtra("macAddress", mac);
            intent.putExtra("refer_page_id", received.getStringExtra("refer_page_id"));
            intent.putExtra("refer_page_name", received.getStringExtra("refer_page_name"));
            startActivity(intent);
        }
        finish();
    }
}
