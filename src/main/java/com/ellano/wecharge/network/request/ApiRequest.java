/*
 * Pairs the RequestParams that built a request with a Call created from it at construction.
 * execute hands both to ApiClient.enqueue.
 */
package com.ellano.wecharge.network.request;

import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.RequestCallback;

import okhttp3.Call;
import okhttp3.Request;

/**
 * One prepared request and its okhttp Call on ApiClient's shared client.
 */
public class ApiRequest {

    private final RequestParams params;
    private final Request request;
    private final Call call;

    public ApiRequest(RequestParams params, Request request) {
        this.params = params;
        this.request = request;
        // An OkHttp Call runs only once, so a resend needs a new ApiRequest from
        // RequestParams.build.
        this.call = ApiClient.getInstance().getClient().newCall(request);
    }

    public RequestParams getParams() {
        return params;
    }

    public Call getCall() {
        return call;
    }

    /**
     * Calls onBefore on the caller's thread, then sends the request; the result reaches the
     * callback on the main thread.
     */
    public void execute(RequestCallback callback) {
        if (callback != null) {
            // Skipped for a null callback, though the null is still passed on to enqueue.
            callback.onBefore(request, params.getId());
        }
        ApiClient.getInstance().enqueue(this, callback);
    }
}
