// Stand-in for VasSonic's SonicSessionClient: the side of a session that shows the page (the app's
// SonicClientImpl puts it into a WebView). clientReady() lets the bound session load its page; pageFinish(url)
// and requestResource(url) (null: the WebView fetches resources itself) are the WebView's reports.
package com.tencent.sonic.sdk;

import android.os.Bundle;

public abstract class SonicSessionClient {
    SonicSession session;

    public boolean clientReady() {
        if (session == null) {
            return false;
        }
        session.load();
        return true;
    }

    /**
     * Empty here; VasSonic passes this on to the bound session.
     */
    public void pageFinish(String url) {
    }

    public Object requestResource(String url) {
        return null;
    }

    public abstract void loadUrl(String url, Bundle extraData);

    public abstract void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl);
}
