/*
 * Shows the about page: it fills the version label with "V" plus the app's version name, sets the
 * action bar title and records page tracking. The home button just closes the page, while the
 * system back key also opens GSMapActivity.
 */
package com.ellano.wecharge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ellano.wecharge.R;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.utils.AppInfoUtils;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.view.ActionBar;

/**
 * 关于我们
 */
public class GSAboutActivity extends BaseActivity {
    private TextView versionText;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        versionText = (TextView) findViewById(R.id.verison_tv);
        actionBar = (ActionBar) findViewById(R.id.actionBar);
        // The referrer id and name are set on pageTracker before reportPageView is called with
        // this page's own id and name.
        pageTracker.setReferPageId("1023");
        pageTracker.setReferPageName("UserCenter");
        reportPageView("1025", "AboutUs");
        String version = AppInfoUtils.getVersionName(MyApplication.getContext());

        versionText.setText("V" + version);
        actionBar.setTitle("关于我们");
        actionBar.setOnClickHomeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LogUtils.info("dev","onBackPressed");
        // super.onBackPressed has already begun finishing this activity, and the map screen is
        // then started on top, so back leads to the map.
        startActivity(new Intent(GSAboutActivity.this, GSMapActivity.class));
        finish();
    }
}
