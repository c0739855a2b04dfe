package com.ellano.wecharge.Bridge.sonic;

import android.os.Bundle;
import android.webkit.WebView;

import com.ellano.wecharge.utils.CommonUtils;
import com.tencent.b.a.k;

/**
 * Sonic 会话客户端：把会话给出的页面装入 WebView。
 */
public class SonicClientImpl extends k {

    private WebView webView;

    // bindWebView
    public void a(WebView webView) {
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
