/*
 * Passes a Sonic session's page loads on to one WebView: a URL goes through
 * CommonUtils.loadUrlWithSource, and inline HTML goes straight to the WebView.
 */
package com.ellano.wecharge.Bridge.sonic;

import android.os.Bundle;
import android.webkit.WebView;

import com.ellano.wecharge.utils.CommonUtils;
import com.tencent.sonic.sdk.SonicSessionClient;

/**
 * Sonic 会话客户端：把会话给出的页面装入 WebView。
 */
public class SonicClientImpl extends SonicSessionClient {

    private WebView webView;

    /**
     * Must be called before the session loads anything, since both load methods use webView with
     * no null check.
     */
    public void bindWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void loadUrl(String url, Bundle extraData) {
        CommonUtils.loadUrlWithSource(webView, url);
    }

    @Override
    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
