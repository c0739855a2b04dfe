// Stand-in for VasSonic's SonicSessionConnection (com.tencent.b.a.m): a() connect (0 = ok), b() the response
// stream, c() disconnect, d() response code, a(name) one header, e() all headers; field c holds the stream.
package com.tencent.b.a;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.util.List;
import java.util.Map;

public abstract class m {
    protected BufferedInputStream c;

    public m(j session, Intent intent) {
    }

    protected abstract int a();

    protected abstract BufferedInputStream b();

    public abstract void c();

    public abstract int d();

    public abstract String a(String key);

    public abstract Map<String, List<String>> e();
}
