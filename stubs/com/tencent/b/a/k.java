// Stand-in for VasSonic's SonicSessionClient (com.tencent.b.a.k): the side of a session that shows the page
// (the app's SonicClientImpl puts it into a WebView). b() (clientReady) lets the bound session load its page;
// b(url) (pageFinish) and a(url) (requestResource, null: the WebView fetches resources itself) are the WebView's
// reports.
package com.tencent.b.a;

import android.os.Bundle;

public abstract class k {
    j session;

    // clientReady
    public boolean b() {
        if (session == null) {
            return false;
        }
        session.load();
        return true;
    }

    // pageFinish
    public void b(String url) {
    }

    // requestResource
    public Object a(String url) {
        return null;
    }

    public abstract void loadUrl(String url, Bundle extraData);

    public abstract void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl);
}
