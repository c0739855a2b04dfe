/*
 * Robolectric tests for GSMapActivity and the screens it opens (splash, store list, search). They
 * run against a StubServer started for each test and a phone position set through
 * AppHost.placePhone. Map state is read back from the map SDK's MapView (markers by title,
 * circles, centre) and from views by id, and asynchronous effects are awaited with AppHost.waitFor
 * conditions. Results from child screens reach the map in framework order through returnResult. A
 * return to the map is played as pause, stop, restart and resume, so the activity asks again for
 * the latest order. The upgrade tests restart the server from an edited seed file named by the
 * stubserver.seed system property, which tearDown clears.
 */
package com.ellano.wecharge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.activity.GSConnectChargeActivity;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.activity.GSSearchActivity;
import com.ellano.wecharge.activity.GSSplashActivity;
import com.ellano.wecharge.activity.GSStoreListActivity;
import com.ellano.wecharge.adapter.SearchSuggestionAdapter;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.utils.CommonUtils;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the home map: locate me, shops, shop list, search, navigation, advert, charge bubble, update, help. */
@RunWith(RobolectricTestRunner.class)
public class HomeMapTest {

    private StubServer server;
    /**
     * controller and map are set only by openMap, so every test that uses them opens the map
     * first.
     */
    private ActivityController<GSMapActivity> controller;
    private GSMapActivity map;

    @Before
    public void setUp() throws Exception {
        // Only the server starts here; each test sets the phone position, permissions, installed
        // packages or seed before opening the map.
        server = AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared before stopping so a seed set by serveNewerVersion does not reach the next
        // test's AppHost.start.
        System.clearProperty("stubserver.seed");
        AppHost.stop(server);
    }

    private void openMap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSMapActivity.class);
        intent.putExtra("refer_page_id", "1020");
        intent.putExtra("refer_page_name", "index_flash");
        // The controller is kept so tests can later pause, restart, resume or destroy the same
        // activity.
        controller = Robolectric.buildActivity(GSMapActivity.class, intent).setup();
        map = controller.get();
    }

    private TencentMap tencentMap() {
        return ((MapView) map.findViewById(R.id.map)).getMap();
    }

    /**
     * Linear search over the map's markers by title. It returns null when absent, which the tests
     * use to wait for a shop to appear or vanish; the user's own position is the marker titled
     * "location".
     */
    private Marker marker(String title) {
        for (Marker marker : tencentMap().getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return map.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        AppHost.waitFor(condition);
    }

    private void waitForShop(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return marker(title) != null;
            }
        });
    }

    private void openMapAtNanshan() throws Exception {
        // The position is placed before opening so the first fix lands there; the map counts as
        // ready once the shop 罗湖茶餐厅 has a marker, meaning the nearby-shop reply has been drawn.
        AppHost.placePhone(22.5405, 113.9440);
        openMap();
        waitForShop("罗湖茶餐厅");
    }

    @Test
    public void deniedPermissionsStillReachTheMap() throws Exception {
        // Camera and phone permissions are denied at the application level, yet the splash must
        // still move on to the map.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE);
        final GSSplashActivity splash = Robolectric.buildActivity(GSSplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // The splash asks for five permissions in one request.
        assertEquals(5, asked.length);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so only the entry at index 3
        // is answered as denied.
        int[] results = new int[asked.length];
        results[3] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, results);
        // The splash finishes asynchronously after the result, so the test waits for isFinishing
        // before reading the started activity.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        assertEquals(GSMapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locatesMeAndReverseGeocodesTheCity() throws Exception {
        openMapAtNanshan();
        Marker me = marker("location");
        assertEquals(22.5405, me.getPosition().getLatitude(), 1e-6);
        // Exactly one circle is drawn, centred on the placed longitude.
        assertEquals(1, tencentMap().getCircles().size());
        assertEquals(113.9440, tencentMap().getCircles().get(0).getCenter().getLongitude(), 1e-6);
        // The search screen must receive the city found by reverse geocoding the placed point,
        // together with the point's longitude.
        map.findViewById(R.id.search_text).performClick();
        Intent search = shadowOf(map).getNextStartedActivity();
        assertEquals(GSSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("深圳", search.getStringExtra("locationCity"));
        assertEquals(113.9440, search.getDoubleExtra("locationlng", 0), 1e-6);
    }

    @Test
    public void gpsOffShowsTheDialogThenLocatesOnReturn() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // GPS is off before the map opens, so a location dialog appears instead of a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMap();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.submit).performClick();
        Intent settings = shadowOf(map).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // No fix has been taken yet, so there is no location marker.
        assertNull(marker("location"));
        // The phone is placed only now, and the settings screen returns code 0 (RESULT_CANCELED);
        // locating and the shop query must still follow this result.
        AppHost.placePhone(22.5405, 113.9440);
        shadowOf(map).receiveResult(settings, 0, null);
        waitForShop("南山咖啡馆");
        assertNotNull(marker("location"));
    }

    @Test
    public void nearbyShopsFillThePanelAndLocateReturnsToMe() throws Exception {
        openMapAtNanshan();
        // Four markers: the three nearby shops that the store list test also counts, plus the
        // location marker.
        assertEquals(4, tencentMap().getMarkers().size());
        // The wait compares the centre longitude with == on purpose, so the map must be centred on
        // the shop's exact stored coordinate.
        tencentMap().performMarkerClick(marker("福田书吧"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tencentMap().getMapCenter().getLongitude() == 114.0550 && marker("福田书吧") != null;
            }
        });
        assertTrue(shown(R.id.marker_showinfo_layout));
        assertEquals("福田书吧", text(R.id.store_tv));
        assertEquals("深圳市福田区福华路88号", text(R.id.address_tv));
        // The distance from the placed point to this shop is written with two decimals and a km
        // suffix, here 11.xx km.
        assertTrue(text(R.id.distance_tv), text(R.id.distance_tv).matches("11\\.\\d\\dkm"));
        // The locate button hides the shop panel and centres the map on the placed position again.
        map.findViewById(R.id.btn_show_location).performClick();
        assertFalse(shown(R.id.marker_showinfo_layout));
        assertEquals(113.9440, tencentMap().getMapCenter().getLongitude(), 1e-6);
    }

    @Test
    public void movingWhereNoShopIsClearsTheOldShops() throws Exception {
        openMapAtNanshan();
        // A drag to a point with no shops nearby; the new shop query returns none, and the old
        // shop markers must be removed, leaving only the location marker.
        tencentMap().performDrag(new LatLng(31.2304, 121.4737));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return marker("南山咖啡馆") == null;
            }
        });
        assertEquals(1, tencentMap().getMarkers().size());
        assertNotNull(marker("location"));
    }

    /** As the framework returns to the map: the result first, then onResume, then the queued messages. */
    private void returnResult(int requestCode, Intent data) {
        // onActivityResult is protected, so it is called through ReflectionHelpers while the
        // activity is paused; resuming afterwards lets work queued by the result run on a resumed
        // activity. The result code is always RESULT_OK.
        controller.pause();
        ReflectionHelpers.callInstanceMethod(map, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        controller.resume();
    }

    @Test
    public void shopListPickCentresTheMapWithThePanel() throws Exception {
        openMapAtNanshan();
        map.findViewById(R.id.store_rl).performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        // The list is built from the exact intent the map started, so it receives the extras the
        // map really sends.
        GSStoreListActivity list = Robolectric.buildActivity(GSStoreListActivity.class, open).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.storelistview);
        assertEquals(3, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("南山咖啡馆", ((TextView) first.findViewById(R.id.store_item_name)).getText().toString());
        // The first shop is under a kilometre away, so its distance uses metres with two decimals
        // instead of km.
        assertTrue(((TextView) first.findViewById(R.id.distance_tv)).getText().toString().matches("\\d+\\.\\d\\dm"));
        // Clicking the second row must finish the list with RESULT_OK and a result intent, which
        // is handed to the map under request code 1.
        rows.getAdapter().getView(1, null, rows).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        returnResult(1, shadowOf(list).getResultIntent());
        // The shop panel appears asynchronously; after that, the centre, name and distance must
        // all match the picked shop.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(R.id.marker_showinfo_layout);
            }
        });
        assertEquals(114.0550, tencentMap().getMapCenter().getLongitude(), 1e-6);
        assertEquals("福田书吧", text(R.id.store_tv));
        assertTrue(text(R.id.distance_tv).matches("11\\.\\d\\dkm"));
    }

    @Test
    public void placeSearchPagesAndPickCentresTheMap() throws Exception {
        openMapAtNanshan();
        map.findViewById(R.id.search_text).performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        final GSSearchActivity search = Robolectric.buildActivity(GSSearchActivity.class, open).setup().get();
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.recyclerView);
        final SearchSuggestionAdapter adapter = (SearchSuggestionAdapter) results.getAdapter();
        ((EditText) search.findViewById(R.id.etSearch)).setText("深圳");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getItems().size() == 20;
            }
        });
        assertEquals(View.VISIBLE, results.getVisibility());
        // Scrolling far past the end loads the next page; the total of 22 means the second page
        // holds only two items.
        results.scrollBy(0, 100000);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getItems().size() == 22;
            }
        });
        results.scrollBy(0, 100000);
        // The second scroll brings the last rows into view, and idling the main looper lays them
        // out before the children are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Only attached rows are searched, so the wanted row must be on screen after the scroll;
        // if it is not, last stays null and the click fails the test.
        View last = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView label = (TextView) results.getChildAt(i).findViewById(R.id.label);
            if (label != null && "罗湖口岸".equals(label.getText().toString())) {
                last = results.getChildAt(i);
            }
        }
        last.performClick();
        assertTrue(search.isFinishing());
        // Request code 2 carries the chosen place, and the centre is checked right after
        // returnResult, with no wait, to within 1e-4.
        returnResult(2, shadowOf(search).getResultIntent());
        assertEquals(22.5300, tencentMap().getMapCenter().getLatitude(), 1e-4);
        assertEquals(114.1140, tencentMap().getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void navigateListsInstalledMapAppsAndFiresTheirRoutes() throws Exception {
        openMapAtNanshan();
        tencentMap().performMarkerClick(marker("南山咖啡馆"));
        map.findViewById(R.id.distance_layout).performClick();
        // With no navigation app installed, a tap on the distance area only shows a toast.
        assertEquals("您的手机未安装导航地图", ShadowToast.getTextOfLatestToast());

        // Installing two map app packages makes both appear as buttons in the chooser dialog.
        for (String name : new String[]{"com.baidu.BaiduMap", "com.tencent.map"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        map.findViewById(R.id.distance_layout).performClick();
        // The dialog content's first child holds the app-button group and then the cancel button;
        // the apps sit at indexes 0 and 2 of the group.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
                .getChildAt(0);
        ViewGroup apps = (ViewGroup) buttons.getChildAt(0);
        assertEquals("百度地图", ((Button) apps.getChildAt(0)).getText().toString());
        assertEquals("腾讯地图", ((Button) apps.getChildAt(2)).getText().toString());
        assertEquals("取消", ((Button) buttons.getChildAt(1)).getText().toString());
        apps.getChildAt(0).performClick();
        Intent baidu = shadowOf(map).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // The route URI carries the shop's coordinates as 22.54,113.943 and states the gcj02
        // coordinate type.
        assertTrue(baidu.getDataString(), baidu.getDataString().contains("latlng:22.54,113.943"));
        assertTrue(baidu.getDataString().contains("coord_type=gcj02"));

        map.findViewById(R.id.distance_layout).performClick();
        // After the second tap the newest dialog is looked up again, and the second app button is
        // clicked.
        ViewGroup again = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        again.getChildAt(2).performClick();
        Intent tencent = shadowOf(map).getNextStartedActivity();
        assertEquals("com.tencent.map", tencent.getPackage());
        assertTrue(tencent.getDataString(), tencent.getDataString().startsWith("qqmap://map/routeplan?type=drive&to=南山咖啡馆&tocoord=22.54,113.943"));

        // once uninstalled they are no longer offered
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.baidu.BaiduMap");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.tencent.map");
        // Counting toasts shows that a new toast appeared, not merely that the earlier one is
        // still the latest.
        int toasts = ShadowToast.shownToastCount();
        map.findViewById(R.id.distance_layout).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("您的手机未安装导航地图", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void advertShowsAndOpensItsPage() throws Exception {
        openMapAtNanshan();
        // The advert becomes visible only after its data arrives; its page URL is resolved against
        // the server's base URL.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(R.id.iv_ad);
            }
        });
        map.findViewById(R.id.iv_ad).performClick();
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(GSWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "files/advert-1.html", page.getStringExtra("URL"));
    }

    @Test
    public void helpOpensTheFaultPage() throws Exception {
        openMapAtNanshan();
        // The help button opens the H5 fault page built by ApiClient.buildH5Url, under its own
        // title.
        map.findViewById(R.id.btn_show_tic).performClick();
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(GSWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiClient.buildH5Url("/#/Fault"), page.getStringExtra("URL"));
        assertEquals("常见问题", page.getStringExtra("Title"));
    }

    /**
     * Places an order through the app's own API client under the signed-in user, then marks it
     * paid on the server directly, and returns its id. The callback records "ok" or the server's
     * message, so a failed order shows its reason in the assertEquals.
     */
    private long placePaidOrder() throws Exception {
        final List<String> replies = new ArrayList<String>();
        RequestParams params = new RequestParams();
        params.put("mac_address", "020000000001");
        params.put("price_id", "23");
        params.put("payment_type", "2");
        ApiClient.sendRequest(MyApplication.getContext(), params, "order/app/place", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onResponse(String response, int id) {
                replies.add(isSuccess() ? "ok" : getMessage());
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !replies.isEmpty();
            }
        });
        assertEquals("ok", replies.get(0));
        // The newest order is taken to be the last id the server recorded.
        long orderId = server.orderIds().get(server.orderIds().size() - 1);
        assertTrue(server.markPaid(orderId));
        return orderId;
    }

    /** The user comes back to the map (from another screen): it asks order/lastest again. */
    private void returnToMap(final String bubbleText) throws Exception {
        // The bubble text is matched by prefix only, because the countdown after it keeps
        // changing.
        controller.pause().stop().restart().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(R.id.ll_charging) && text(R.id.btn_charging).startsWith(bubbleText);
            }
        });
    }

    private Intent clickBubble(int id) {
        // Every bubble opens the charge screen; the caller checks the "params" extra to tell which
        // view was requested.
        map.findViewById(id).performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(GSConnectChargeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void chargeBubbleFollowsTheLatestOrder() throws Exception {
        AppHost.signIn(server, "13800138000");
        placePaidOrder();
        openMapAtNanshan();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A signed-in user with a paid order sees the charge tip together with the
                // start-charging bubble.
                return shown(R.id.charge_tip_layout) && shown(R.id.ll_startCharging);
            }
        });
        assertEquals("connect", clickBubble(R.id.ll_startCharging).getStringExtra("params"));

        // Once the server has the device started, the latest order is in the charging state, so
        // the start bubble must give way to the countdown.
        assertTrue(server.deviceStarted("020000000001"));
        returnToMap("充电中 00:");
        assertFalse(shown(R.id.ll_startCharging));
        // About 30 minutes remain, so the text must read 30:00 or 29:50 to 29:59, which leaves
        // room for a few seconds to pass.
        assertTrue(text(R.id.btn_charging), text(R.id.btn_charging).matches("充电中 00:(29:5\\d|30:00)"));
        assertEquals("chargeCount", clickBubble(R.id.ll_charging).getStringExtra("params"));
        // Opening from the charging bubble sets chargeTime to 30 and timeLength to the remaining
        // seconds, above 1790 and at most 1800.
        assertEquals(30, AppConfig.chargeTime);
        assertTrue(AppConfig.timeLength > 1790 && AppConfig.timeLength <= 1800);

        // After the server ends the charge, the bubble reads finished and opens the finish view.
        assertTrue(server.chargeEnded("020000000001"));
        returnToMap("充电完成");
        assertTrue(shown(R.id.charge_tip_layout));
        assertEquals("chargeFinish", clickBubble(R.id.ll_charging).getStringExtra("params"));
    }

    @Test
    public void bubbleHidesWithoutOrderAndStaleSignInLogsOut() throws Exception {
        AppHost.signIn(server, "13800138000");
        placePaidOrder();
        openMapAtNanshan();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(R.id.charge_tip_layout);
            }
        });
        // Another user without orders on this phone: order/lastest answers null data.
        AppHost.signIn(server, "13900139000");
        controller.pause().stop().restart().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shown(R.id.charge_tip_layout);
            }
        });
        // Signing in elsewhere makes this phone's token invalid (1403): the map falls back to signed out.
        server.signIn("13900139000");
        controller.pause().stop().restart().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !CommonUtils.isLoggedIn();
            }
        });
        // Signed out, the QR button's background is built from R.mipmap.icon_login.
        assertEquals(R.mipmap.icon_login, shadowOf(map.findViewById(R.id.btn_qr_code).getBackground()).getCreatedFromResId());
    }

    /** A server whose newest version is 2, served as an APK by the server itself. */
    private void serveNewerVersion(int force) throws Exception {
        server.stop();
        File dir = Files.createTempDirectory("seed").toFile();
        new File(dir, "files").mkdir();
        Files.write(new File(dir, "files/wecharge-2.0.apk").toPath(), new byte[4096]);
        String seed = new String(Files.readAllBytes(new File("stubs/backend-seed.json").toPath()), StandardCharsets.UTF_8);
        seed = seed.replace("\"versions\": [", "\"versions\": [{\"version\": 2, \"version_name\": \"2.0\", \"desc\": \"修复问题\","
                + " \"url\": \"files/wecharge-2.0.apk\", \"is_force_upgrade\": " + force + "},");
        File seedFile = new File(dir, "seed.json");
        Files.write(seedFile.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.seed", seedFile.getPath());
        server = AppHost.start();
    }

    private AlertDialog upgradeDialog() throws Exception {
        // Waits for any alert dialog, then checks that it is the prompt for V2.0, built from
        // version_name.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到新版本V2.0", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void newerVersionDownloadsAndInstallsThroughTheFileProvider() throws Exception {
        // Storage is mounted so the download can be saved as appUpdate.apk there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serveNewerVersion(0);
        openMapAtNanshan();
        upgradeDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting shows a progress dialog during the download; peek is used while waiting so the
        // install intent is not consumed before it is read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(map).peekNextStartedActivity() != null;
            }
        });
        Intent install = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's FileProvider content URI, and the saved file holds
        // all 4096 served bytes.
        assertEquals("content://com.ellano.wecharge.provider/external/appUpdate.apk", install.getDataString());
        assertEquals(4096, new File(Environment.getExternalStorageDirectory(), "appUpdate.apk").length());
        // A non-forced update leaves the map running after the installer starts.
        assertFalse(map.isFinishing());
    }

    @Test
    public void forcedUpdateExitsWhenRefusedOrFailed() throws Exception {
        serveNewerVersion(1);
        openMapAtNanshan();
        // Refusing a forced update finishes the map.
        upgradeDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isFinishing());

        // Unmounted storage makes the download fail; alert dialogs are reset and the old activity
        // destroyed so upgradeDialog finds the new map's prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowAlertDialog.reset();
        controller.destroy();
        openMapAtNanshan();
        upgradeDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.isFinishing();
            }
        });
        // A failed forced download shows a toast, finishes the map and starts no installer.
        assertEquals("下载新版本失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map).getNextStartedActivity());
    }
}
