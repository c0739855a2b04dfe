/*
 * Verifies what the app posts to its statistics log. The server keeps every record it receives as
 * a map of string fields; awaitRecords polls until enough have arrived, and find picks one out by
 * type and page id. One test opens the help web page while signed in, then has the page's script
 * send an event and a page view through the Statistics bridge call. The other test opens the
 * Bluetooth-closed screen while signed out and clicks its retry button.
 */
package com.ellano.wecharge;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.activity.GSBlueToothCloseActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.AppInfoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Page views (pv) and events (mv) posted to the log URL by the trackers and the bridge. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // This is a static field, so it is reset before each test; otherwise it would keep a value
        // set earlier in the same run.
        AppConfig.macAddress = null;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    /**
     * Waits for at least count records, not exactly count, then returns the whole list. Callers
     * pick records out by type and page id with find, never by position.
     */
    private List<Map<String, String>> awaitRecords(final int count) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.logRecords().size() >= count;
            }
        });
        return server.logRecords();
    }

    private static Map<String, String> find(List<Map<String, String>> records, String type, String urlId) {
        for (Map<String, String> record : records) {
            if (type.equals(record.get("type")) && urlId.equals(record.get("url_id"))) {
                return record;
            }
        }
        // The message lists every record that did arrive, e.g. no pv record of page 1003 in [...],
        // so a failure shows what was posted instead.
        throw new AssertionError("no " + type + " record of page " + urlId + " in " + records);
    }

    @Test
    public void helpPageAndItsScriptPostPageViewsAndEvents() throws Exception {
        AppHost.signIn(server, "13800138000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSWebViewActivity.class)
                .putExtra("URL", ApiClient.buildH5Url("/#/Fault")).putExtra("Title", "常见问题")
                .putExtra("refer_page_id", "1001").putExtra("refer_page_name", "index").putExtra("param_mode", 2);
        GSWebViewActivity activity = Robolectric.buildActivity(GSWebViewActivity.class, intent).setup().get();
        // Opened with refer_page_id 1001 and refer_page_name index, the page must post a pv for
        // page 1003 whose r_url_id and r_url repeat those two extras.
        Map<String, String> view = find(awaitRecords(1), "pv", "1003");
        assertEquals("help", view.get("url"));
        assertEquals("1001", view.get("r_url_id"));
        assertEquals("index", view.get("r_url"));
        assertEquals("android", view.get("platform"));
        // system, model and platform_version are built from Build fields and the app's version
        // name, so the expected values are computed here rather than fixed.
        assertEquals("Android" + Build.VERSION.RELEASE, view.get("system"));
        assertEquals(Build.BRAND + " " + Build.MODEL, view.get("model"));
        assertEquals("V" + AppInfoUtils.getVersionName(activity), view.get("platform_version"));
        assertFalse(view.get("user_id").isEmpty());
        // time must parse as a long; Long.valueOf throws on null or non-numeric text, and that
        // fails the test.
        assertNotNull(Long.valueOf(view.get("time")));

        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // The page's mv carries no url_id, yet it is expected under page 1003 with r_url_id 1001.
        // The hosting screen's page fields are therefore added to events sent through the bridge.
        AppHost.pageCalls(webView, "Statistics", "", "{\"type\":\"mv\",\"event_id\":\"1015\",\"event\":\"help_scan\","
                + "\"event_type\":\"click\",\"event_status\":\"1\",\"body\":\"扫码\",\"device_id\":\"020000000001\"}");
        // This pv names its own url_id 1012 and event useragreement. It comes back with url set to
        // useragreement, so for a page view from the page, the event name becomes the url field.
        AppHost.pageCalls(webView, "Statistics", "", "{\"type\":\"pv\",\"url_id\":\"1012\",\"event\":\"useragreement\"}");
        // Three records in all: the page view from opening, plus the two bridge calls.
        List<Map<String, String>> records = awaitRecords(3);
        Map<String, String> event = find(records, "mv", "1003");
        assertEquals("1015", event.get("event_id"));
        assertEquals("help_scan", event.get("event"));
        assertEquals("click", event.get("event_type"));
        assertEquals("1", event.get("event_status"));
        assertEquals("扫码", event.get("body"));
        assertEquals("020000000001", event.get("device_id"));
        assertEquals("1001", event.get("r_url_id"));
        assertEquals("useragreement", find(records, "pv", "1012").get("url"));
    }

    @Test
    public void screenTrackerPostsItsStatusThenClicksWithoutIt() throws Exception {
        // Built with no intent, so the referrer fields checked below come from the screen itself
        // and not from extras.
        GSBlueToothCloseActivity activity = Robolectric.buildActivity(GSBlueToothCloseActivity.class).setup().get();
        Map<String, String> view = find(awaitRecords(1), "pv", "1010");
        assertEquals("error", view.get("url"));
        // The page view carries status 1 and the Bluetooth-off message as body, with r_url_id 1005
        // and r_url loading as its referrer.
        assertEquals("1", view.get("status"));
        assertEquals("蓝牙未打开", view.get("body"));
        assertEquals("1005", view.get("r_url_id"));
        assertEquals("loading", view.get("r_url"));
        // signed out: no user id
        assertEquals("", view.get("user_id"));

        activity.findViewById(R.id.again_scan_tv).performClick();
        // Two records now: the page view from opening and this click.
        Map<String, String> click = find(awaitRecords(2), "mv", "1010");
        assertEquals("1026", click.get("event_id"));
        assertEquals("error_NoBluetooth_TryAgain", click.get("event"));
        assertEquals("click", click.get("event_type"));
        // The click keeps the referrer but leaves status and body empty; only the page view
        // carries them.
        assertEquals("", click.get("status"));
        assertEquals("", click.get("body"));
        assertEquals("1005", click.get("r_url_id"));
    }
}
