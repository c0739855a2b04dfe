// Stand-in for VasSonic's SonicSessionConfig and its Builder: the cache and connection interceptors of a session.
package com.tencent.sonic.sdk;

/**
 * Holds only the two interceptors; VasSonic's config also carries connection timeouts.
 */
public class SonicSessionConfig {
    final SonicCacheInterceptor cacheInterceptor;
    final SonicSessionConnectionInterceptor connectionInterceptor;

    private SonicSessionConfig(SonicCacheInterceptor cacheInterceptor, SonicSessionConnectionInterceptor connectionInterceptor) {
        this.cacheInterceptor = cacheInterceptor;
        this.connectionInterceptor = connectionInterceptor;
    }

    public static class Builder {
        private SonicCacheInterceptor cacheInterceptor;
        private SonicSessionConnectionInterceptor connectionInterceptor;

        public Builder setCacheInterceptor(SonicCacheInterceptor interceptor) {
            this.cacheInterceptor = interceptor;
            return this;
        }

        public Builder setConnectionInterceptor(SonicSessionConnectionInterceptor interceptor) {
            this.connectionInterceptor = interceptor;
            return this;
        }

        public SonicSessionConfig build() {
            return new SonicSessionConfig(cacheInterceptor, connectionInterceptor);
        }
    }
}
