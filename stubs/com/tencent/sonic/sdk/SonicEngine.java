// Stand-in for VasSonic's SonicEngine. createInstance() must run once (MyApplication) before getInstance(). A
// session made by createSession loads its URL into the client bound to it; there is nothing to preload, so
// preCreateSession only accepts.
package com.tencent.sonic.sdk;

public class SonicEngine {
    private static SonicEngine instance;

    private SonicEngine() {
    }

    /**
     * Takes no arguments here; VasSonic's createInstance needs a runtime and a config.
     */
    public static synchronized SonicEngine createInstance() {
        if (instance == null) {
            instance = new SonicEngine();
        }
        return instance;
    }

    public static synchronized SonicEngine getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SonicEngine::createInstance() needs to be called before SonicEngine::getInstance()!");
        }
        return instance;
    }

    public boolean preCreateSession(String url, SonicSessionConfig config) {
        return url != null && url.length() > 0;
    }

    // null when there is no URL
    public SonicSession createSession(String url, SonicSessionConfig config) {
        if (url == null || url.length() == 0) {
            return null;
        }
        return new SonicSession(url, config);
    }
}
