/*
 * Shows a low-battery notice and records a page event with the loading page as referrer. It offers
 * two exits: the scan button opens the ZXing CaptureActivity scanner with this page as its
 * referrer and closes this screen, and the back button just closes it.
 */
package com.ellano.wecharge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.base.BaseActivity;
import com.google.zxing.activity.CaptureActivity;

public class GSDeviceLowPowerActivity extends BaseActivity {
    private TextView scanButton;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_power);

        // The referrer is set before reportPageEvent records this page.
        pageTracker.setReferPageId("1005");
        pageTracker.setReferPageName("loading");
        reportPageEvent("1010", "error", "4", "电量低提示页");

        scanButton = (TextView) findViewById(R.id.scan_tv);
        backButton = (ImageView) findViewById(R.id.back_iv);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GSDeviceLowPowerActivity.this, CaptureActivity.class);
                // The scanner receives the same page id and name this page reported for itself.
                intent.putExtra("refer_page_id", "1010");
                intent.putExtra("refer_page_name", "error");
                startActivity(intent);
                // Finishing keeps this notice out of the back stack behind the scanner.
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
