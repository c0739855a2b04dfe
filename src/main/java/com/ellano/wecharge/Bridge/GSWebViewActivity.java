/*
 * Shows one DeviceWebFragment built from the launch intent's URL, title and mode, plus
 * AppConfig.macAddress when that is set. The back key and returned activity results are forwarded
 * to whichever DeviceWebFragment is visible. This lets the page handle back presses and receive a
 * chargeMac value.
 */
package com.ellano.wecharge.Bridge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.ellano.wecharge.R;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.CommonUtils;
import com.ellano.wecharge.utils.LogUtils;

/**
 * Des:设备WebView界面
 * 加载网页，并通过设备Js接口（设备WebView）与js相互调用
 */

public class GSWebViewActivity extends BaseActivity {

    private String url;
    private String title;
    /**
     * Defaults to -1 when the intent has no param_mode extra.
     */
    private int paramMode;
    private String paramValue;

    private DeviceWebFragment contentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        //解析参数
        Intent intent = getIntent();
        url = intent.getStringExtra("URL");
        title = intent.getStringExtra("Title");
        paramMode = intent.getIntExtra("param_mode", -1);
        paramValue = AppConfig.macAddress;
        // AppConfig.macAddress is read once, here, and its null-or-empty state picks which
        // fragment factory is used.
        if (!TextUtils.isEmpty(paramValue)) {
            contentFragment = DeviceWebFragment.newInstanceWithMac(url, title, paramValue, paramMode);
        } else {
            contentFragment = DeviceWebFragment.newInstance(url, title, paramMode);
        }
        //设置来源页面信息
        String referPageId = intent.getStringExtra("refer_page_id");
        String referPageName = intent.getStringExtra("refer_page_name");
        // Set before the transaction is committed; either value is null when its extra is absent
        // from the intent.
        contentFragment.setReferPage(referPageId, referPageName);
        fragmentManager.beginTransaction().replace(R.id.fragment_content, contentFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    Fragment visibleFragment = CommonUtils.getVisibleFragment(fragmentManager);
                    if (visibleFragment instanceof DeviceWebFragment) {
                        DeviceWebFragment fragment = (DeviceWebFragment) visibleFragment;
                        // The fragment decides first; true means it consumed the back press,
                        // otherwise the activity's default handling runs.
                        if (fragment.onKeyDown(keyCode, event))
                        {
                            return true;
                        }
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.info("wx", ">>GSWebViewActivity>>onActivityResult>>requestCode>>" + requestCode + ">>resultCode>>" + resultCode);
        // Results for any request code are forwarded when data is non-null; chargeMac itself is
        // null if the result lacks that extra.
        if (data != null) {
            String chargeMac = data.getStringExtra("chargeMac");
            LogUtils.info("wx", ">>GSWebViewActivity>>onActivityResult>>data>>" + chargeMac);
            Fragment visibleFragment = CommonUtils.getVisibleFragment(fragmentManager);
            if (visibleFragment instanceof DeviceWebFragment) {
                DeviceWebFragment fragment = (DeviceWebFragment) visibleFragment;
                fragment.sendScanResult(chargeMac);
            }
        }
    }
}
