/*
 * Keeps one process-wide OkHttpClient behind a lazily created singleton. Only the first
 * getInstance call builds the holder, and its private constructor is the only code that writes the
 * static client field.
 */
package com.ellano.wecharge.network;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    private static HttpClientHolder instance = null;
    private static OkHttpClient client;

    /**
     * 传入 null 时创建默认的 OkHttpClient
     */
    private HttpClientHolder(OkHttpClient okHttpClient) {
        if (okHttpClient == null) {
            client = new OkHttpClient();
        } else {
            client = okHttpClient;
        }
    }

    /**
     * 双重检查获取单例，只有第一次传入的 okHttpClient 生效
     */
    public static HttpClientHolder getInstance(OkHttpClient okHttpClient) {
        if (instance == null) {
            synchronized (HttpClientHolder.class) {
                if (instance == null) {
                    instance = new HttpClientHolder(okHttpClient);
                }
            }
        }
        return instance;
    }
}
