// Stand-in for VasSonic's SonicSessionConnectionInterceptor (com.tencent.b.a.n): gives the connection a session
// reads its page from.
package com.tencent.b.a;

import android.content.Intent;

public abstract class n {

    public abstract m a(j session, Intent intent);
}
