// Stand-in for VasSonic's SonicSessionConnection: internalConnect() (0 = ok), the response stream, disconnect(),
// the response code and headers; responseStream holds the stream.
package com.tencent.sonic.sdk;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.util.List;
import java.util.Map;

public abstract class SonicSessionConnection {
    protected BufferedInputStream responseStream;

    /**
     * Both arguments are dropped here; VasSonic keeps them as fields for subclasses.
     */
    public SonicSessionConnection(SonicSession session, Intent intent) {
    }

    protected abstract int internalConnect();

    protected abstract BufferedInputStream internalGetResponseStream();

    public abstract void disconnect();

    public abstract int getResponseCode();

    public abstract String getResponseHeaderField(String key);

    public abstract Map<String, List<String>> getResponseHeaderFields();
}
