/*
 * Checks the launch path from splash to map. The first test clears the ApiClient singleton by
 * reflection so the splash builds its own client, then checks that client's interceptors and
 * timeout and the intent it starts. The second test points ApiClient.baseUrl at one-off HTTP
 * servers that give bad key replies, and expects the splash to move on anyway. setUp starts the
 * shared server and tearDown stops it.
 */
package com.ellano.wecharge;

import android.content.Intent;

import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.activity.GSSplashActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.interceptor.LoggingInterceptor;
import com.ellano.wecharge.stubserver.StubServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    @Test
    public void launcherOpensTheMapAfterTheSplash() throws Exception {
        // As on a fresh start, no shared ApiClient exists yet (an earlier test's outlives its app).
        Field shared = ApiClient.class.getDeclaredField("instance");
        shared.setAccessible(true);
        // For a static field the target object is null; the value written is null as well, leaving
        // no instance.
        shared.set(null, null);
        final GSSplashActivity splash = Robolectric.buildActivity(GSSplashActivity.class).setup().get();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        // The page view and key/get, the first calls, went through the client that initHttp built.
        boolean logging = false;
        for (Interceptor interceptor : ApiClient.getInstance().getClient().interceptors()) {
            // The OR keeps the flag true once any interceptor is a LoggingInterceptor, so the
            // interceptors' order does not matter.
            logging |= interceptor instanceof LoggingInterceptor;
        }
        assertTrue(logging);
        // The client built at startup must connect with a 10000 ms timeout, i.e. ten seconds.
        assertEquals(10000, ApiClient.getInstance().getClient().connectTimeoutMillis());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GSMapActivity.class.getName(), next.getComponent().getClassName());
        // The splash tags the map intent with this referring page id, which later statistics
        // records can carry.
        assertEquals("1020", next.getStringExtra("refer_page_id"));
        GSMapActivity map = Robolectric.buildActivity(GSMapActivity.class, next).setup().get();
        assertNotNull(map.findViewById(R.id.map));
    }

    @Test
    public void splashGoesOnWhenTheKeyIsRefusedOrCannotBeRead() throws Exception {
        // The first reply carries an error code and a message. The second has code 200 and a key
        // string the splash cannot read. Both are served with HTTP status 200, so only the body
        // differs.
        String[] keyReplies = {"{\"code\":500,\"message\":\"密钥服务维护中\"}",
                "{\"code\":200,\"message\":\"ok\",\"data\":{\"key\":\"bm90LWEta2V5\"}}"};
        for (String keyReply : keyReplies) {
            HttpServer vendor = AppHost.replying(200, keyReply);
            // baseUrl is static, so from here on requests built from it go to this one-off server
            // and not to the shared one.
            ApiClient.baseUrl = AppHost.urlOf(vendor);
            final GSSplashActivity splash = Robolectric.buildActivity(GSSplashActivity.class).setup().get();
            AppHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return splash.isFinishing();
                }
            });
            assertEquals(GSMapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            // Stopping with delay 0 closes this server at once, before the next reply gets a
            // server of its own.
            vendor.stop(0);
        }
    }
}
