/*
 * Receives the payment result intent and lets the WeChat SDK parse it. onResp then sends the error
 * code as a local broadcast to OnWxResponsereceiver and closes the activity. The IWXAPI made in
 * onCreate is reused for later intents that reach the same instance.
 */
package com.ellano.wecharge.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ellano.wecharge.utils.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页：微信把支付结果交给 <包名>.wxapi.WXPayEntryActivity，这里把 errCode 以应用内广播交给 OnWxResponsereceiver 后关闭。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made with a null app id. In this class it is used only to parse incoming intents with
        // handleIntent.
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent instead of the one that started the
        // activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtils.info("wx", ">>WXPayEntryActivity>>onResp>>errCode>>" + resp.errCode);
        Intent intent = new Intent(OnWxResponsereceiver.ACTION_WX_RESPONSE);
        intent.putExtra(OnWxResponsereceiver.EXTRA_ERR_CODE, resp.errCode);
        // LocalBroadcastManager delivers only within this process, so the receiver must be
        // registered with it rather than with the system.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The activity shows nothing of its own and closes as soon as the result is passed on.
        finish();
    }
}
