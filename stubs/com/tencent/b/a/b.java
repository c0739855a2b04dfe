// Stand-in for VasSonic's SonicCacheInterceptor (com.tencent.b.a.b): a(session) (getCacheData) gives the page's
// cached HTML or null; when null the next interceptor of the chain is asked.
package com.tencent.b.a;

public abstract class b {
    final b next;

    public b(b next) {
        this.next = next;
    }

    public abstract String a(j session);
}
