/*
 * Drives GSConnectChargeActivity, the screen that connects, sends to payment, starts the charge
 * and counts down, through its params modes "connect", "charge", "chargeCount" and "chargeFinish".
 * The stub backend and a simulated charger stand behind it. Each test seeds the server (sign-in in
 * setUp, paid orders through AppHost.paidOrder) and static AppConfig fields, opens the screen with
 * open, then advances the main looper until a view shows, a dialog appears or an activity starts.
 * The static polling helpers and MAC constants here are also used by ChargeScreensTest.
 */
package com.ellano.wecharge;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ellano.wecharge.Bridge.GSWebViewActivity;
import com.ellano.wecharge.activity.GSBlueToothCloseActivity;
import com.ellano.wecharge.activity.GSConnectChargeActivity;
import com.ellano.wecharge.activity.GSDeviceLowPowerActivity;
import com.ellano.wecharge.activity.GSFAQContorlActivity;
import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.activity.GSOrderContorlActivity;
import com.ellano.wecharge.charger.Charger;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;
import com.ellano.wecharge.view.DragCircleProgress;
import com.google.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The charge screen GSConnectChargeActivity against the backend replacement and a charger. */
@RunWith(RobolectricTestRunner.class)
public class ConnectChargeTest {

    static final String MAC = "020000000001";      // Bluetooth, plans 30 and 60 minutes
    static final String MAC_2G = "020000000002";   // 2G, plan 60 minutes
    /**
     * A third charger address; opened in "connect" mode it ends in a dialog whose button leads
     * back to the map, not in a charge.
     */
    static final String MAC_UPDATING = "020000000003";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // Every test here runs as a signed-in user.
        AppHost.signIn(server, "13800138000");
        AppHost.grantDeclared(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppConfig.connectType = AppConfig.connectTypeBluetooth;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop(server);
    }

    /** Runs the main looper in larger steps, for flows with timers of several seconds (up to 20 s real). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 20 s of wall clock. Each round advances the looper's virtual clock 250 ms,
        // so a 5 s timer fires after about 20 rounds, and the 5 ms sleep gives server threads time
        // to post their replies.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
    }

    /**
     * The id must exist in the current layout; otherwise findViewById returns null and the check
     * throws.
     */
    static Callable<Boolean> shows(final Activity activity, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    static Callable<Boolean> starts(final Activity activity, final Class<?> next) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeks instead of taking, so the intent stays queued for the test to read with
                // getNextStartedActivity once the wait ends.
                Intent intent = shadowOf(activity).peekNextStartedActivity();
                return intent != null && intent.getComponent().getClassName().equals(next.getName());
            }
        };
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static long secondsLeft(Activity activity) throws Exception {
        // Reads DragCircleProgress's private field by name; renaming that field makes every
        // countdown check fail with NoSuchFieldException.
        Field field = DragCircleProgress.class.getDeclaredField("remainingSeconds");
        field.setAccessible(true);
        return field.getLong(activity.findViewById(R.id.charge_loading));
    }

    static Callable<Boolean> dialogSays(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Needs the latest dialog to be showing and its content text to match exactly; a
                // dismissed dialog with the same text does not count.
                return dialog != null && dialog.isShowing()
                        && message.equals(((TextView) dialog.findViewById(R.id.content)).getText().toString());
            }
        };
    }

    /** Lets replies of the local server arrive (about a second). */
    static void settle() throws Exception {
        // 20 rounds of 50 ms looper time plus 50 ms real sleep, about one second of each, for
        // replies that arrive on other threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Passes the referrer extras a caller would give and returns right after setup, so anything
     * the screen starts asynchronously still needs await.
     */
    static GSConnectChargeActivity open(String params) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSConnectChargeActivity.class);
        intent.putExtra("params", params);
        intent.putExtra("refer_page_id", "1001");
        intent.putExtra("refer_page_name", "index");
        return Robolectric.buildActivity(GSConnectChargeActivity.class, intent).setup().get();
    }

    /**
     * Pressing scan on the map opens the scanner. With the seen text set, the scanner starts the
     * connect screen in "connect" mode, passes on the referrer and stores the scanned MAC in
     * AppConfig.
     */
    @Test
    public void scanningFromTheMapOpensTheConnectFlowForTheSeenCharger() throws Exception {
        GSMapActivity map = Robolectric.buildActivity(GSMapActivity.class).setup().get();
        CaptureActivity.setSeenText(MAC);
        map.findViewById(R.id.btn_qr_code).performClick();
        Intent scan = shadowOf(map).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        Intent connect = shadowOf(capture).getNextStartedActivity();
        assertEquals(GSConnectChargeActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("connect", connect.getStringExtra("params"));
        assertEquals("1001", connect.getStringExtra("refer_page_id"));
        assertEquals(MAC, AppConfig.macAddress);
    }

    /**
     * With a paid order, "connect" shows the first loading layout at once, then the countdown for
     * the 30-minute plan. The server's order status must reach 3 and AppConfig.orderId must hold
     * the order.
     */
    @Test
    public void aPaidOrderStartsTheChargerTellsTheServerAndCountsDown() throws Exception {
        final long orderId = AppHost.paidOrder(server, MAC, "23");
        Charger charger = Charger.install(MAC);
        AppConfig.macAddress = MAC;
        GSConnectChargeActivity screen = open("connect");
        assertTrue(shows(screen, R.id.loading_one_layout).call());
        await(shows(screen, R.id.charge_loading));
        assertEquals(Charger.DISCHARGING, charger.status());
        assertEquals(30, charger.minutesLeft());
        assertEquals("倒计时", text(screen, R.id.title_tv));
        assertFalse(shows(screen, R.id.loading_one_layout).call());
        assertTrue(secondsLeft(screen) > 1790);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.orderStatus(orderId) == 3;
            }
        });
        assertEquals(orderId, AppConfig.orderId);
    }

    /**
     * With no paid order, the screen hands the device detail to the payment page in mode 2 and
     * finishes itself.
     */
    @Test
    public void withoutAPaidOrderThePaymentScreenOpensWithTheDeviceDetail() throws Exception {
        Charger.install(MAC);
        AppConfig.macAddress = MAC;
        GSConnectChargeActivity screen = open("connect");
        await(starts(screen, GSOrderContorlActivity.class));
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, pay.getIntExtra("param_mode", 0));
        JSONObject detail = new JSONObject(pay.getStringExtra("deviceDetail"));
        assertEquals(MAC, detail.getString("mac_address"));
        assertEquals(2, detail.getJSONArray("prices").length());
        assertTrue(screen.isFinishing());
    }

    /**
     * A 2G charger is started by the server, not over Bluetooth. After 4 s the server has been
     * asked to start the device but no countdown shows yet; once polling sees it charging, the
     * countdown shows while the Bluetooth charger stays idle.
     */
    @Test
    public void aTwoGChargerIsPolledUntilItCharges() throws Exception {
        final long orderId = AppHost.paidOrder(server, MAC_2G, "25");
        Charger charger = Charger.install(MAC_2G);
        AppConfig.macAddress = MAC_2G;
        AppConfig.connectType = AppConfig.connectType2G;
        GSConnectChargeActivity screen = open("charge");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(shows(screen, R.id.charge_loading).call());
        assertTrue(server.deviceStarted(MAC_2G));
        await(shows(screen, R.id.charge_loading));
        assertEquals(Charger.IDLE, charger.status());
        assertEquals(3, server.orderStatus(orderId));
        // Above 3590 seconds matches the 60-minute plan of this charger.
        assertTrue(secondsLeft(screen) > 3590);
    }

    @Test
    public void aTwoGChargerThatStaysSilentIsStartedOverBluetoothAfterAboutFifteenSeconds() throws Exception {
        final long orderId = AppHost.paidOrder(server, MAC_2G, "25");
        Charger charger = Charger.install(MAC_2G);
        AppConfig.macAddress = MAC_2G;
        AppConfig.connectType = AppConfig.connectType2G;
        GSConnectChargeActivity screen = open("charge");
        // 14 s of looper time is just short of the fallback, so the charger must still be idle
        // here; the fallback then starts it over Bluetooth for 60 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(Charger.IDLE, charger.status());
        await(shows(screen, R.id.charge_loading));
        assertEquals(60, charger.minutesLeft());
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.orderStatus(orderId) == 3;
            }
        });
    }

    @Test
    public void theCountdownEndsInTheFinishViewWithChargeAgainHomeAndFeedback() throws Exception {
        Charger.install(MAC);
        AppConfig.macAddress = MAC;
        // timeLength sets the countdown's starting seconds (3 here), orderId goes to the feedback
        // intent, and chargeTime is 1.
        AppConfig.orderId = 20190001L;
        AppConfig.timeLength = 3;
        AppConfig.chargeTime = 1;
        GSConnectChargeActivity screen = open("chargeCount");
        assertTrue(shows(screen, R.id.charge_loading).call());
        assertEquals(3, secondsLeft(screen));

        // The feedback link opens the feedback page for this MAC with the current order id.
        screen.findViewById(R.id.wrongTipTv).performClick();
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals(GSFAQContorlActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getStringExtra("URL").endsWith("/#/MoreFault?m=" + MAC));
        assertEquals(20190001L, feedback.getLongExtra("orderID", -1));

        // After 2 s the counter reads 3 − 2 = 1 and the finish view is still hidden; one more
        // second reaches zero and swaps the countdown for the finish view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, secondsLeft(screen));
        assertFalse(shows(screen, R.id.charge_finish_layout).call());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(screen, R.id.charge_finish_layout).call());
        assertFalse(shows(screen, R.id.charge_loading).call());
        assertEquals("充电完成", text(screen, R.id.title_tv));

        // Charge again shows the loading layout, and with no paid order the flow ends at the
        // payment screen.
        screen.findViewById(R.id.again_charge_tv).performClick();
        assertTrue(shows(screen, R.id.loading_one_layout).call());
        await(starts(screen, GSOrderContorlActivity.class));

        // "chargeFinish" opens straight on the finish view; home goes to the map and closes the
        // screen.
        GSConnectChargeActivity finished = open("chargeFinish");
        assertTrue(shows(finished, R.id.charge_finish_layout).call());
        assertEquals("充电完成", text(finished, R.id.title_tv));
        finished.findViewById(R.id.home_tv).performClick();
        assertEquals(GSMapActivity.class.getName(), shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
        assertTrue(finished.isFinishing());
    }

    /**
     * The banner opens its advert page in the web activity. Once closed, it stays hidden on a new
     * screen, even after a second of settling lets that screen's requests return.
     */
    @Test
    public void theBannerAdvertOpensItsPageAndOnceClosedStaysClosed() throws Exception {
        AppConfig.timeLength = 600;
        AppConfig.chargeTime = 30;
        GSConnectChargeActivity screen = open("chargeCount");
        await(shows(screen, R.id.rl_ad));
        screen.findViewById(R.id.iv_ad).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(GSWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "files/advert-1.html", page.getStringExtra("URL"));

        screen.findViewById(R.id.iv_close).performClick();
        assertFalse(shows(screen, R.id.rl_ad).call());
        GSConnectChargeActivity again = open("chargeCount");
        settle();
        assertFalse(shows(again, R.id.rl_ad).call());
    }

    /**
     * The charger's own state picks the path: low battery leads to the low-power screen, in use
     * leads to a dialog and back to the map with the charger untouched, and already discharging
     * leads to a countdown of the minutes it reports.
     */
    @Test
    public void theChargersStateOrTheServerDecideWhereTheConnectFlowGoes() throws Exception {
        Charger charger = Charger.install(MAC).setLowBattery();
        AppConfig.macAddress = MAC;
        GSConnectChargeActivity screen = open("connect");
        await(starts(screen, GSDeviceLowPowerActivity.class));
        assertTrue(screen.isFinishing());

        charger.setInUse();
        screen = open("connect");
        await(dialogSays("该设备正在使用中，请更换其他设备"));
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertEquals(GSMapActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Charger.IN_USE, charger.status());

        // After payment a charger already discharging counts down the minutes it reports.
        charger.setDischarging(20);
        screen = open("charge");
        await(shows(screen, R.id.charge_loading));
        // 20 minutes is 1200 seconds, so the countdown starts at 1200 and has lost at most 10 by
        // the time it is read.
        assertTrue(secondsLeft(screen) > 1190 && secondsLeft(screen) <= 1200);

        // For this address the server decides the path, with a dialog and a return to the map.
        AppConfig.macAddress = MAC_UPDATING;
        screen = open("connect");
        await(dialogSays("设备正在升级中，请稍后再试"));
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        assertEquals(GSMapActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffIsSwitchedOnOrElseTheBluetoothScreenOpens() throws Exception {
        Charger charger = Charger.install(MAC);
        AppHost.paidOrder(server, MAC, "24");
        // Bluetooth is off but supported, so the screen must switch it on itself and go on to
        // charge the 60-minute plan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppConfig.macAddress = MAC;
        GSConnectChargeActivity screen = open("connect");
        await(shows(screen, R.id.charge_loading));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(60, charger.minutesLeft());

        // With no Bluetooth support at all, the screen opens the Bluetooth screen instead and
        // finishes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        screen = open("connect");
        await(starts(screen, GSBlueToothCloseActivity.class));
        assertTrue(screen.isFinishing());
    }

    /**
     * An unreachable charger shows the error in the layout currently in view: in "connect" mode
     * the first loading layout's tip and rescan link, in "charge" mode the second layout's. The
     * rescan link opens the scanner.
     */
    @Test
    public void aChargerOutOfReachShowsTheErrorOnTheLayoutInView() throws Exception {
        Charger.install(MAC).outOfRange();
        AppHost.paidOrder(server, MAC, "23");
        AppConfig.macAddress = MAC;
        GSConnectChargeActivity connect = open("connect");
        await(shows(connect, R.id.loading_again_scan_tv));
        assertEquals("连接不上？可尝试重启手机蓝牙后再次扫码", text(connect, R.id.loadingOne_tip));

        GSConnectChargeActivity charge = open("charge");
        await(shows(charge, R.id.loading2_again_scan_tv));
        assertTrue(shows(charge, R.id.loading_two_layout).call());
        assertTrue(shows(charge, R.id.loading_tip).call());
        assertEquals("连接不上？可尝试重启手机蓝牙后再次扫码", text(charge, R.id.loading_tip));
        charge.findViewById(R.id.loading2_again_scan_tv).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(charge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTwoGChargeWithNoPaidOrderOpensThePaymentOnceAndStopsPolling() throws Exception {
        Charger charger = Charger.install(MAC_2G);
        AppConfig.macAddress = MAC_2G;
        AppConfig.connectType = AppConfig.connectType2G;
        AppConfig.chargeTime = 60;
        GSConnectChargeActivity screen = open("charge");
        int payments = 0;
        // 80 rounds of 250 ms is 20 s of looper time. getNextStartedActivity removes each intent
        // it returns, so every payment start is counted once and polling must not start another.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(GSOrderContorlActivity.class.getName())) {
                payments++;
            }
        }
        assertEquals(1, payments);
        assertEquals(Charger.IDLE, charger.status());
    }

    @Test
    public void leavingBeforeTheDelayedConnectStartsNoCharge() throws Exception {
        AppHost.paidOrder(server, MAC, "23");
        Charger charger = Charger.install(MAC);
        AppConfig.macAddress = MAC;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSConnectChargeActivity.class);
        intent.putExtra("params", "connect");
        ActivityController<GSConnectChargeActivity> controller = Robolectric.buildActivity(GSConnectChargeActivity.class, intent).setup();
        settle();
        // Back is pressed and the activity destroyed about a second after opening, before the
        // delayed connect runs.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Six seconds of looper time fires anything posted before destroy, and two more settles
        // let replies arrive; the charger must still be idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        settle();
        assertEquals(Charger.IDLE, charger.status());
    }
}
