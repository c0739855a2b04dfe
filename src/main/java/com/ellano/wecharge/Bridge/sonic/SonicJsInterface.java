/*
 * Gives page script a JSON summary of the current load. The summary is built from extras of the
 * Intent that opened the screen, plus whether a Sonic client was supplied.
 */
package com.ellano.wecharge.Bridge.sonic;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以 "sonic" 注册到页面的 JS 对象：页面可读取本次加载的地址、模式和开始时间。
 * client 在不使用 sonic（mode 0）或会话创建失败时为 null。
 */
public class SonicJsInterface {

    private final SonicClientImpl sessionClient;
    private final Intent intent;

    public SonicJsInterface(SonicClientImpl sessionClient, Intent intent) {
        this.sessionClient = sessionClient;
        this.intent = intent;
    }

    @JavascriptInterface
    public String getPerformance() {
        JSONObject result = new JSONObject();
        try {
            result.put("url", intent.getStringExtra("param_url"));
            // A missing mode or loadUrlTime extra comes out as -1, so the page can tell it from a
            // real value.
            result.put("mode", intent.getIntExtra("param_mode", -1));
            result.put("loadUrlTime", intent.getLongExtra("loadUrlTime", -1));
            result.put("sonic", sessionClient != null);
        } catch (JSONException e) {
            // If a JSONException occurs, the page still gets an empty JSON object rather than a
            // partial one.
            return "{}";
        }
        return result.toString();
    }
}
