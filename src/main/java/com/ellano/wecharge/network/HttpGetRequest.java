/*
 * Issues one asynchronous GET per call to get, using a fresh OkHttpClient, and reports the outcome
 * through ResultCallback; when a StringListener is set, it also receives the body. setCallback
 * must be called before get, because every outcome path invokes callback directly.
 */
package com.ellano.wecharge.network;

import com.ellano.wecharge.utils.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpGetRequest {
    private OkHttpClient client;
    private String defaultUrl = "http://www.baidu.com";
    private StringListener listener;
    private ResultCallback callback;

    public void get(String url) {

        // A new client per call means no connection pool or cache is shared between calls.
        client = new OkHttpClient();

        Request.Builder requestBuilder=new Request.Builder().url(url);
        requestBuilder.method("GET",null);
        Request request=requestBuilder.build();

        client.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    callback.onFailure();
                } else if (response.cacheResponse() != null) {
                    LogUtils.info("OkHttp", "cache--" + response.cacheResponse().toString());

                } else {
                    // string() consumes the body, so it is read once into a local and reused for
                    // the listener and the callback.
                    String body = response.body().string();
                    String network = response.networkResponse().toString();

                    LogUtils.info("OKHttp", "body--" + body);
                    LogUtils.info("OKHttp", "network--" + network);
                    if (listener != null) {
                        listener.onResult(body);
                    }
                    callback.onSuccess(body);
                }
            }
        });
    }

    /**
     * Both methods are invoked on OkHttp's callback thread, not on the main thread.
     */
    public interface ResultCallback {

        void onFailure();

        void onSuccess(String body);

    }


    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }


}
