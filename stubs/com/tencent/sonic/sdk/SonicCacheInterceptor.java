// Stand-in for VasSonic's SonicCacheInterceptor: getCacheData(session) gives the page's cached HTML or null; when
// null the next interceptor of the chain is asked.
package com.tencent.sonic.sdk;

public abstract class SonicCacheInterceptor {
    final SonicCacheInterceptor next;

    public SonicCacheInterceptor(SonicCacheInterceptor next) {
        this.next = next;
    }

    public abstract String getCacheData(SonicSession session);
}
