/*
 * Subclasses supply parsing and the two outcome hooks, while onBefore, onAfter and
 * validateResponse have defaults.
 */
package com.ellano.wecharge.network.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Callback of one request run by ApiClient.enqueue: onBefore before it is sent, then
 * parseNetworkResponse on the OkHttp thread, then onResponse or onError, then onAfter.
 */
public abstract class RequestCallback<T> {

    /**
     * A raw callback that ignores both outcomes and returns null from parsing.
     */
    public static RequestCallback DEFAULT_CALLBACK = new RequestCallback() {
        @Override
        public Object parseNetworkResponse(Response response, int id) throws Exception {
            return null;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
        }

        @Override
        public void onResponse(Object response, int id) {
        }
    };

    public void onBefore(Request request, int id) {
    }

    public void onAfter(int id) {
    }

    public boolean validateResponse(Response response, int id) {
        // OkHttp counts codes 200 to 299 as successful, so a 404 or 500 gives false here.
        return response.isSuccessful();
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
