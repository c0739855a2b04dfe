/*
 * Turns the result broadcast into a callback: onReceive checks the action and passes the error
 * code to the listener given to the constructor.
 */
package com.ellano.wecharge.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 接收 WXPayEntryActivity 发出的微信支付结果广播，把 errCode（0 成功，-1 错误，-2 用户取消）交给监听者。
 */
public class OnWxResponsereceiver extends BroadcastReceiver {
    public static final String ACTION_WX_RESPONSE = "com.ellano.wecharge.ACTION_WX_RESPONSE";
    /**
     * The extra key that WXPayEntryActivity stores the code under.
     */
    public static final String EXTRA_ERR_CODE = "errCode";

    private ResponseListener listener;

    public OnWxResponsereceiver(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && ACTION_WX_RESPONSE.equals(intent.getAction())) {
            // An intent without the extra reports ERR_COMM, so a missing code is treated as a
            // failure and never as success (0).
            listener.onResult(intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM));
        }
    }

    public interface ResponseListener {
        void onResult(int resultCode);
    }
}
