/*
 * Drives the web-view bridge end to end under Robolectric by playing the page's side: bridge URLs
 * are fed to the WebView's WebViewClient, and the app's answers are read back from the last URL
 * loaded into the WebView. pageSends copies the page queuing calls and the app fetching that
 * queue. lastReply and awaitReply decode the javascript: reply and wait for one callback id. setUp
 * starts the stub backend and sets the static AppConfig MAC and connect type. tearDown destroys
 * every activity built through open before it stops the server, so no activity outlives the
 * backend it calls.
 */
package com.ellano.wecharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.activity.GSFAQContorlActivity;
import com.ellano.wecharge.activity.GSLoginActivity;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.activity.GSOrderContorlActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;
import com.google.zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page side (bridge.js.txt), the native queue, dispatch and replies, and the handlers. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Charger address the reply checks expect; setUp stores it in AppConfig, and the fake scanner
     * returns it.
     */
    private static final String MAC = "020000000001";
    /**
     * Prefix of every reply load; lastReply strips it and the closing "')" to recover the JSON, so
     * it must match the app's reply text exactly.
     */
    private static final String REPLY = "javascript:JSBridge._handleMessageFromApp('";

    private StubServer server;
    /**
     * Controllers built by open, kept so tearDown can destroy them; intents only peeked via
     * getNextStartedActivity are never built and need no cleanup.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // AppConfig holds static state shared by all activities, so it is set before any activity
        // opens.
        AppConfig.macAddress = MAC;
        AppConfig.connectType = AppConfig.connectTypeBluetooth;
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        // Resets the text the fake scanner hands back, so a later test's CaptureActivity does not
        // return this test's value.
        CaptureActivity.setSeenText(null);
        AppHost.stop(server);
    }

    /**
     * Runs the activity through setup (create, start, resume) and records its controller for
     * tearDown.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private GSWebViewActivity openHelpPage() {
        // Extras a caller would give the web page: the help H5 URL built from the backend base, a
        // title, the referring page and param_mode 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSWebViewActivity.class)
                .putExtra("URL", ApiClient.buildH5Url("/#/Fault")).putExtra("Title", "常见问题")
                .putExtra("refer_page_id", "1001").putExtra("refer_page_name", "index").putExtra("param_mode", 2);
        return open(GSWebViewActivity.class, intent);
    }

    /**
     * One queued call in the shape the bridge reads; data is a string rather than a nested object,
     * so handlers parse it themselves, and the "not json" cases depend on that. Tests give an
     * empty callbackId to calls they await no reply for.
     */
    private static JSONObject call(String handler, String callbackId, String data) throws Exception {
        return new JSONObject().put("handlerName", handler).put("callbackId", callbackId).put("data", data);
    }

    /** The page queues these calls and tells the app, which fetches the queue (as bridge.js.txt does). */
    private static void pageSends(WebView webView, JSONObject... calls) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // First half of the handshake: the page only signals that a message is waiting, and the
        // app must answer by loading _fetchQueue, which the next line asserts.
        client.shouldOverrideUrlLoading(webView, "gs-bridge://__GS_QUEUE_MESSAGE__");
        assertEquals("javascript:JSBridge._fetchQueue()", shadowOf(webView).getLastLoadedUrl());
        JSONArray queue = new JSONArray();
        for (JSONObject call : calls) {
            queue.put(call);
        }
        // encodeURIComponent's form
        String encoded = URLEncoder.encode(queue.toString(), "UTF-8").replace("+", "%20");
        // Second half: the whole queue arrives as the path after return/_fetchQueue/, and the app
        // dispatches each call in it.
        client.shouldOverrideUrlLoading(webView, "gs-bridge://return/_fetchQueue/" + encoded);
    }

    /** The last reply the app handed the page, as the page's JSBridge._handleMessageFromApp reads it. */
    private static JSONObject lastReply(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        // Returns null instead of throwing when the last load is something else, such as the fetch
        // call or a page URL, so awaitReply can keep polling.
        if (url == null || !url.startsWith(REPLY) || !url.endsWith("')")) {
            return null;
        }
        String quoted = url.substring(REPLY.length(), url.length() - 2);
        StringBuilder json = new StringBuilder();
        // Drops each backslash and keeps the character after it, which undoes the escaping that
        // lets JSON sit inside a single-quoted JS string: \' becomes ' and \\ becomes \.
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            json.append(c == '\\' ? quoted.charAt(++i) : c);
        }
        return new JSONObject(json.toString());
    }

    /**
     * Polls until the latest reply carries this callbackId, then returns its responseData. Only
     * the last loaded URL is visible, so a later reply or page load hides an earlier one; tests
     * therefore await each reply soon after its trigger.
     */
    private static JSONObject awaitReply(final WebView webView, final String callbackId) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject reply = lastReply(webView);
                return reply != null && callbackId.equals(reply.getString("responseId"));
            }
        });
        return lastReply(webView).getJSONObject("responseData");
    }

    /**
     * One queue holds three calls that finish at different times, and each reply must reach its
     * own id. DeviceDetail (cb_2) answers from the server, Scan (cb_3) answers after the scanner
     * returns, and Alert (cb_1) answers last, when a button is tapped.
     */
    @Test
    public void pageCallsHandlersInOneQueueAndGetsEachReplyUnderItsId() throws Exception {
        GSWebViewActivity activity = openHelpPage();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // This signal makes the app inject the page-side script as one javascript: URL, which the
        // following asserts inspect.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "gs-bridge://__BRIDGE_LOADED__");
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:(function () {"));
        assertTrue(script.contains("window.JSBridge = {"));
        assertTrue(script.contains("_fetchQueue: fetchQueue") && script.contains("_handleMessageFromApp: handleMessageFromApp"));
        // joined into one line: no line break and no comment that would swallow the code after it
        assertFalse(script.contains("\n") || script.replace("gs-bridge://", "").contains("//"));

        // The padded spaces mean cb_3's reply equals MAC only if the app trims the scanned text.
        CaptureActivity.setSeenText(" " + MAC + " ");
        pageSends(webView,
                call("Alert", "cb_1", "{\"text\":\"确定拨打客服电话吗？\",\"sureTitle\":\"拨打\",\"cancelTitle\":\"取消\"}"),
                call("DeviceDetail", "cb_2", ""),
                call("Scan", "cb_3", ""));
        // Alert shows its dialog at once and holds its reply until a button is pressed.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("确定拨打客服电话吗？", ((TextView) alert.findViewById(R.id.content)).getText().toString());

        // The shop id and two prices are what the stub backend is expected to return for MAC.
        JSONObject detail = awaitReply(webView, "cb_2");
        assertEquals("4891", detail.getString("shop_id"));
        assertEquals(MAC, detail.getString("mac_address"));
        assertEquals(2, detail.getJSONArray("prices").length());

        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        Activity scanner = open(CaptureActivity.class, scan.intent);
        // The fake scanner finishes with result code 120 as soon as it is set up. Robolectric does
        // not deliver results between activities, so the next line hands the result to the web
        // activity by hand.
        assertEquals(120, shadowOf(scanner).getResultCode());
        shadowOf(activity).receiveResult(scan.intent, 120, shadowOf(scanner).getResultIntent());
        assertEquals(MAC, awaitReply(webView, "cb_3").getString("mac_address"));

        ((TextView) alert.findViewById(R.id.submit)).performClick();
        // Submit answers index "1"; the next test shows cancel answering "0".
        assertEquals("1", awaitReply(webView, "cb_1").getString("index"));
    }

    /**
     * Calls that should do nothing must neither throw nor stop the rest of the queue. These are an
     * unknown handler, Statistics with non-JSON data, NewH5 without a url, and BackToNativePage
     * with page "settings". Only the NewH5 with a url and BackToNativePage "home" act.
     */
    @Test
    public void navigationHandlersSkipUnknownNamesAndMissingFields() throws Exception {
        GSWebViewActivity activity = openHelpPage();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        pageSends(webView,
                call("OpenWallet", "cb_1", "{}"),
                call("Statistics", "", "not json"),
                call("Statistics", "", "{\"event\":\"help\"}"),
                call("NewH5", "", "{\"title\":\"用户协议\"}"),
                call("BackToNativePage", "", "{\"page\":\"settings\"}"),
                call("NewH5", "", "{\"url\":\"/#/Pact\"}"),
                call("BackToNativePage", "", "{\"page\":\"home\"}"),
                call("Alert", "cb_2", "{\"text\":\"要离开吗？\",\"sureTitle\":\"离开\",\"cancelTitle\":\"留下\"}"));
        // A plain page URL is loaded into this same WebView, and /#/Pact is the last load because
        // the Alert only shows a dialog.
        assertEquals(ApiClient.buildH5Url("/#/Pact"), shadowOf(webView).getLastLoadedUrl());
        assertEquals(GSMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity started, the map from "home"; "settings" started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertEquals("0", awaitReply(webView, "cb_2").getString("index"));

        // /#/MoreFault needs a signed-in user: without one, login opens with refer_page_id 1003,
        // and after signIn the same call opens the feedback activity with param_mode 1.
        pageSends(webView, call("NewH5", "", "{\"url\":\"/#/MoreFault\"}"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("1003", login.getStringExtra("refer_page_id"));
        AppHost.signIn(server, "13800138000");
        pageSends(webView, call("NewH5", "", "{\"url\":\"/#/MoreFault\"}"));
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSFAQContorlActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(ApiClient.buildH5Url("/#/MoreFault"), feedback.getStringExtra("URL"));
        assertEquals(1, feedback.getIntExtra("param_mode", -1));
    }

    /**
     * A feedback activity opened with param_mode 2 loads its page through loadDataWithBaseURL,
     * with the page URL as base. NewH5 opens a fresh web activity in mode 1. Of the three
     * Statistics calls, the non-JSON one is dropped and the other two reach the server log.
     */
    @Test
    public void feedbackPageGetsItsModeOpensPagesAndTagsEventsWithItsDevice() throws Exception {
        // Scan, ReScan, GetUploadImg and Feedback on this page: FeedbackTest
        AppConfig.shopId = "4891";
        // The m parameter carries the MAC that the events must use as device_id.
        String url = ApiClient.buildH5Url("/#/MoreFault?m=" + MAC);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSFAQContorlActivity.class)
                .putExtra("URL", url).putExtra("param_mode", 2);
        GSFAQContorlActivity activity = open(GSFAQContorlActivity.class, intent);
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // param_mode 2 reaches the page: the bundled page is served for it
        assertEquals(url, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);

        pageSends(webView,
                call("NewH5", "", "{\"url\":\"/#/Pact\"}"),
                call("Statistics", "", "not json"),
                call("Statistics", "", "{\"event\":\"feedback_submit\"}"),
                call("Statistics", "", "{\"type\":\"mv\",\"event_id\":\"1040\",\"event\":\"feedback_submit\",\"device_id\":\"x\"}"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiClient.buildH5Url("/#/Pact"), page.getStringExtra("URL"));
        assertEquals(1, page.getIntExtra("param_mode", -1));
        // Exactly two records, because the non-JSON call sends nothing.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.logRecords().size() == 2;
            }
        });
        // the feedback page's events carry its device and the shop of the last order page
        List<Map<String, String>> records = server.logRecords();
        // The two records may arrive in either order, so the one typed "mv" is picked; the other
        // comes from the call that gave only an event.
        Map<String, String> event = records.get("mv".equals(records.get(0).get("type")) ? 0 : 1);
        assertEquals("1040", event.get("event_id"));
        // The page sent device_id "x", yet the record holds the MAC from the page URL, so the
        // page's value is overridden.
        assertEquals(MAC, event.get("device_id"));
        assertEquals("4891", event.get("shop_id"));
    }

    /**
     * The order page gets its device from the deviceDetail extra. GetShopId stores the shop in
     * AppConfig, and DeviceDetail answers from the extra, with a device_type of "0" that the extra
     * never had. Opening the page also logs a page view.
     */
    @Test
    public void orderPageHandlersAnswerTheDetailAndRecordTheShop() throws Exception {
        // CreateOrder on this page: OrderPayTest
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSOrderContorlActivity.class)
                .putExtra("deviceDetail", "{\"shop_id\":\"4891\",\"mac_address\":\"" + MAC + "\"}")
                .putExtra("refer_page_id", "1005").putExtra("refer_page_name", "loading");
        GSOrderContorlActivity activity = open(GSOrderContorlActivity.class, intent);
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        pageSends(webView,
                call("GetShopId", "", "{\"shop_id\":\"4891\"}"),
                call("DeviceDetail", "cb_1", ""));
        JSONObject detail = awaitReply(webView, "cb_1");
        assertEquals("4891", detail.getString("shop_id"));
        assertEquals("0", detail.getString("device_type"));
        assertEquals("4891", AppConfig.shopId);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.logRecords().isEmpty();
            }
        });
        // The page-view record carries the shop, and r_url_id echoes the refer_page_id extra
        // "1005".
        Map<String, String> record = server.logRecords().get(0);
        assertEquals("pv", record.get("type"));
        assertEquals("1006", record.get("url_id"));
        assertEquals("4891", record.get("shop_id"));
        assertEquals("1005", record.get("r_url_id"));
    }
}
