// Stand-in for VasSonic's SonicSession (com.tencent.b.a.j): a session for one URL. Once bound (a(client),
// bindClient) and the client is ready, it loads the page into the client: the cache interceptor's HTML if it
// has some, else the page read through the config's connection interceptor (loadDataWithBaseUrl), else the URL
// itself (loadUrl). o() is getSessionClient, p() destroy.
package com.tencent.b.a;

import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class j {
    private final String url;
    private final l config;
    private k client;
    private boolean destroyed;

    j(String url, l config) {
        this.url = url;
        this.config = config;
    }

    // bindClient
    public boolean a(k client) {
        if (destroyed || this.client != null || client == null) {
            return false;
        }
        this.client = client;
        client.session = this;
        return true;
    }

    // getSessionClient
    public k o() {
        return client;
    }

    // destroy
    public void p() {
        destroyed = true;
        if (client != null) {
            client.session = null;
        }
    }

    void load() {
        if (destroyed || client == null) {
            return;
        }
        String html = null;
        for (b cache = config.cacheInterceptor; cache != null && html == null; cache = cache.next) {
            html = cache.a(this);
        }
        if (html == null && config.connectionInterceptor != null) {
            html = read(config.connectionInterceptor.a(this, new Intent()));
        }
        if (html != null) {
            client.loadDataWithBaseUrl(url, html, "text/html", "utf-8", url);
        } else {
            client.loadUrl(url, null);
        }
    }

    private static String read(m connection) {
        if (connection == null || connection.a() != 0) {
            return null;
        }
        try {
            InputStream in = connection.b();
            if (in == null || connection.d() != 200) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w("SonicSession", "read failed: " + e);
            return null;
        } finally {
            connection.c();
        }
    }
}
