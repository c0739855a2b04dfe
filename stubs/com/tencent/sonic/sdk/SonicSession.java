// Stand-in for VasSonic's SonicSession: a session for one URL. Once bound (bindClient) and the client is ready, it
// loads the page into the client: the cache interceptor's HTML if it has some, else the page read through the
// config's connection interceptor (loadDataWithBaseUrl), else the URL itself (loadUrl).
package com.tencent.sonic.sdk;

import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SonicSession {
    private final String url;
    private final SonicSessionConfig config;
    private SonicSessionClient client;
    private boolean destroyed;

    SonicSession(String url, SonicSessionConfig config) {
        this.url = url;
        this.config = config;
    }

    public boolean bindClient(SonicSessionClient client) {
        if (destroyed || this.client != null || client == null) {
            return false;
        }
        this.client = client;
        client.session = this;
        return true;
    }

    public SonicSessionClient getSessionClient() {
        return client;
    }

    public void destroy() {
        destroyed = true;
        if (client != null) {
            client.session = null;
        }
    }

    /**
     * Runs on the caller's thread, network read included, so clientReady blocks until the page is
     * read; VasSonic fetches on its own worker threads.
     */
    void load() {
        if (destroyed || client == null) {
            return;
        }
        String html = null;
        for (SonicCacheInterceptor cache = config.cacheInterceptor; cache != null && html == null; cache = cache.next) {
            html = cache.getCacheData(this);
        }
        if (html == null && config.connectionInterceptor != null) {
            html = read(config.connectionInterceptor.getConnection(this, new Intent()));
        }
        if (html != null) {
            client.loadDataWithBaseUrl(url, html, "text/html", "utf-8", url);
        } else {
            client.loadUrl(url, null);
        }
    }

    private static String read(SonicSessionConnection connection) {
        if (connection == null || connection.internalConnect() != 0) {
            return null;
        }
        try {
            InputStream in = connection.internalGetResponseStream();
            if (in == null || connection.getResponseCode() != 200) {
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
            connection.disconnect();
        }
    }
}
