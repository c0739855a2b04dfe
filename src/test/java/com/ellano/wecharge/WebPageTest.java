/*
 * Exercises the in-app web screen and the other web screens that share its home button. open
 * builds GSWebViewActivity from a URL, an optional title and a param_mode. The tests then reach
 * the WebView's clients through its Robolectric shadow and call their callbacks directly to act as
 * the page. The tests cover loading, reloading, errors and retry, back navigation, titles, tel:
 * links, downloads, the location prompt and the fragment back stack.
 */
package com.ellano.wecharge;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ellano.wecharge.Bridge.BridgeWebView;
import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.activity.GSFAQContorlActivity;
import com.ellano.wecharge.activity.GSOrderContorlActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app web page (GSWebViewActivity with DeviceWebFragment). */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // A static field, reset before each test so that no earlier test's value carries over.
        AppConfig.macAddress = null;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    private static GSWebViewActivity open(String url, String title, int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSWebViewActivity.class);
        intent.putExtra("URL", url);
        // A null title leaves the Title extra out, so the screen shows the title it takes from the
        // page, as the advert test needs.
        if (title != null) {
            intent.putExtra("Title", title);
        }
        intent.putExtra("param_mode", mode);
        return Robolectric.buildActivity(GSWebViewActivity.class, intent).setup().get();
    }

    private static void pressBack(GSWebViewActivity activity) {
        // Calls onKeyDown directly with a back key-down event, so only the activity's own back
        // handling runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void helpPageLoadsReloadsRetriesAndGoesBack() throws Exception {
        String url = ApiClient.buildH5Url("/#/Fault");
        GSWebViewActivity activity = open(url, "常见问题", 2);
        BridgeWebView webView = (BridgeWebView) activity.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        // Mode 2: the Sonic session serves the bundled page for the URL.
        assertEquals(url, page.getLastLoadDataWithBaseURL().baseUrl);
        // Only the title tag is checked, so the rest of the bundled page may change without
        // breaking this.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<title>WeCharge</title>"));
        TextView title = (TextView) activity.findViewById(R.id.txtTitle);
        // A title given in the intent must win over the one the page reports.
        page.getWebChromeClient().onReceivedTitle(webView, "WeCharge");
        assertEquals("常见问题", title.getText().toString());

        activity.findViewById(R.id.btnActionRight).performClick();
        // The right-hand button reloads exactly once and shows the native progress bar.
        assertEquals(1, page.getReloadInvocations());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizontal_progress_native).getVisibility());

        WebViewClient client = page.getWebViewClient();
        View retryLayout = activity.findViewById(R.id.rl_netError);
        // A timeout leaves the retry layout hidden, but a failed host lookup shows it. Which error
        // codes count is decided in the client, so one code of each kind is used.
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", url);
        assertEquals(View.GONE, retryLayout.getVisibility());
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        assertEquals(View.VISIBLE, retryLayout.getVisibility());
        // The load callbacks run first, then retry must load the same URL again. Once the main
        // looper drains, the retry layout is hidden again.
        page.performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(R.id.tv_reTry).performClick();
        assertEquals(url, page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, retryLayout.getVisibility());

        // Two history entries give the page somewhere to go back to, so home goes back once and
        // the activity stays open.
        page.pushEntryToHistory(url);
        page.pushEntryToHistory(ApiClient.buildH5Url("/#/Pact"));
        activity.findViewById(R.id.btnHome_lay).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The back key, unlike home, is expected to finish the screen at this point.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void advertLoadsItsUrlPlainlyAndShowsThePageTitle() throws Exception {
        String advert = server.baseUrl() + "advert/summer";
        // Modes 0 and 1 both load the URL directly with a Source header of android, unlike mode 2,
        // which loads bundled data.
        for (int mode : new int[]{0, 1}) {
            GSWebViewActivity activity = open(advert, null, mode);
            BridgeWebView webView = (BridgeWebView) activity.findViewById(R.id.webview);
            assertEquals(advert, shadowOf(webView).getLastLoadedUrl());
            assertEquals("android", shadowOf(webView).getLastAdditionalHttpHeaders().get("Source"));
            TextView title = (TextView) activity.findViewById(R.id.txtTitle);
            String before = title.getText().toString();
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "www.example.com");
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, advert);
            assertEquals(before, title.getText().toString());
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "夏日充电优惠");
            assertEquals("夏日充电优惠", title.getText().toString());
        }
    }

    @Test
    public void telAsksBeforeCallingAndDownloadsGoToTheSystem() throws Exception {
        GSWebViewActivity activity = open(ApiClient.buildH5Url("/#/Fault"), "常见问题", 2);
        BridgeWebView webView = (BridgeWebView) activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true means the app handled the tel: link itself; no call starts until the
        // dialog is answered.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:4008001234"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否呼叫4008001234", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick();
        // Cancel closes the dialog and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.shouldOverrideUrlLoading(webView, "tel:4008001234");
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Confirming starts ACTION_CALL with the same tel: URI the page asked for.
        assertEquals("tel:4008001234", call.getDataString());

        String apk = server.baseUrl() + "files/wecharge.apk";
        // The download, here an APK, is handed to the system as ACTION_VIEW on its URL instead of
        // being fetched by the WebView.
        shadowOf(webView).getDownloadListener().onDownloadStart(apk, "GS/android", "attachment", "application/vnd.android.package-archive", 1024);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(apk, download.getDataString());
    }

    @Test
    public void pageGetsTheLocationOnlyWhenTheUserAllows() throws Exception {
        GSWebViewActivity activity = open(ApiClient.buildH5Url("/#/Fault"), "常见问题", 2);
        BridgeWebView webView = (BridgeWebView) activity.findViewById(R.id.webview);
        final List<Boolean> answers = new ArrayList<Boolean>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(allow);
            }
        };
        String origin = server.baseUrl();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
        // The prompt does not answer the callback at once; the answer comes only from a dialog
        // button.
        assertTrue(answers.isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否允许" + origin + "获取您的位置", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        // Cancel answers false and submit answers true, and the list records both answers in that
        // order.
        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void homeOnTheWebPagesPopsTheFragmentBackStackBeforeLeaving() throws Exception {
        // the help page, the feedback page and the order page keep the same rule
        ActivityController<?>[] pages = {
                Robolectric.buildActivity(GSWebViewActivity.class, new Intent().putExtra("URL", ApiClient.buildH5Url("/#/Fault"))),
                Robolectric.buildActivity(GSFAQContorlActivity.class, new Intent().putExtra("URL", ApiClient.buildH5Url("/#/MoreFault"))),
                Robolectric.buildActivity(GSOrderContorlActivity.class, new Intent().putExtra("deviceDetail", "{\"shop_id\":\"4891\"}"))};
        for (ActivityController<?> page : pages) {
            FragmentActivity activity = (FragmentActivity) page.setup().get();
            FragmentManager fragments = activity.getSupportFragmentManager();
            // An empty transaction added to the back stack gives the home button one entry to pop.
            fragments.beginTransaction().addToBackStack(null).commit();
            fragments.executePendingTransactions();
            // The first click pops that entry and keeps the activity open. The second click, with
            // the stack empty, finishes it.
            activity.findViewById(R.id.btnHome_lay).performClick();
            fragments.executePendingTransactions();
            assertEquals(0, fragments.getBackStackEntryCount());
            assertFalse(activity.isFinishing());
            activity.findViewById(R.id.btnHome_lay).performClick();
            assertTrue(activity.isFinishing());
            // Each controller is destroyed before the next page is set up.
            page.destroy();
        }
    }
}
