/*
 * Sits in the OkHttp chain and writes one line before and one after forwarding the request, then
 * returns the reply unchanged.
 */
package com.ellano.wecharge.network.interceptor;

import com.ellano.wecharge.utils.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request's method and URL and the reply's code under the given tag.
 */
public class LoggingInterceptor implements Interceptor {

    private final String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LogUtils.info(tag, ">>request>>" + request.method() + " " + request.url());
        // If the call fails, proceed throws and only the request line is logged.
        Response response = chain.proceed(request);
        LogUtils.info(tag, ">>response>>" + response.code() + " " + request.url());
        return response;
    }
}
