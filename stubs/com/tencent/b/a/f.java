// Stand-in for VasSonic's SonicEngine, under the obfuscated name the app uses (com.tencent.b.a.f).
// createInstance() must run once (MyApplication) before a() (getInstance). A session made by b() (createSession)
// loads its URL into the client bound to it; there is nothing to preload, so a() (preCreateSession) only accepts.
package com.tencent.b.a;

public class f {
    private static f instance;

    private f() {
    }

    public static synchronized f createInstance() {
        if (instance == null) {
            instance = new f();
        }
        return instance;
    }

    public static synchronized f a() {
        if (instance == null) {
            throw new IllegalStateException("SonicEngine::createInstance() needs to be called before SonicEngine::getInstance()!");
        }
        return instance;
    }

    // preCreateSession
    public boolean a(String url, l config) {
        return url != null && url.length() > 0;
    }

    // createSession: null when there is no URL
    public j b(String url, l config) {
        if (url == null || url.length() == 0) {
            return null;
        }
        return new j(url, config);
    }
}
