// Stand-in for VasSonic's SonicSessionConfig (com.tencent.b.a.l) and its Builder (l.a): the cache and
// connection interceptors of a session.
package com.tencent.b.a;

public class l {
    final b cacheInterceptor;
    final n connectionInterceptor;

    private l(b cacheInterceptor, n connectionInterceptor) {
        this.cacheInterceptor = cacheInterceptor;
        this.connectionInterceptor = connectionInterceptor;
    }

    public static class a {
        private b cacheInterceptor;
        private n connectionInterceptor;

        // setCacheInterceptor
        public a a(b interceptor) {
            this.cacheInterceptor = interceptor;
            return this;
        }

        // setConnectionInterceptor
        public a a(n interceptor) {
            this.connectionInterceptor = interceptor;
            return this;
        }

        // build
        public l a() {
            return new l(cacheInterceptor, connectionInterceptor);
        }
    }
}
