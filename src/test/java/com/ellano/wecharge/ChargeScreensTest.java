/*
 * Exercises the remaining charge screens, the bound Bluetooth service and ChargeHelper against the
 * stub backend and a simulated charger from Charger.install. Each test opens an activity or binds
 * the service, then pumps the main looper with ConnectChargeTest's await until a toast, a visible
 * view or a recorded event appears; the MAC and the polling helpers come from that class. Listener
 * callbacks append names to events, and onMain marks any that ran off the main thread, so a wait
 * for the plain name times out instead. setUp enables Bluetooth and real service binding and
 * starts the server; tearDown undoes both.
 */
package com.ellano.wecharge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import com.ellano.wecharge.activity.DeviceData;
import com.ellano.wecharge.activity.GSChargeActivity;
import com.ellano.wecharge.activity.GSConnectActivity;
import com.ellano.wecharge.activity.GSConnectChargeActivity;
import com.ellano.wecharge.activity.GSConnectChargeV2Activity;
import com.ellano.wecharge.app.MyApplication;
import com.ellano.wecharge.basecharge.ChargeCommand;
import com.ellano.wecharge.basecharge.ChargeHelper;
import com.ellano.wecharge.basecharge.ChargeListener;
import com.ellano.wecharge.charger.Charger;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.service.GSBleService;
import com.ellano.wecharge.stubserver.StubServer;
import com.ellano.wecharge.utils.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.ellano.wecharge.ConnectChargeTest.MAC;
import static com.ellano.wecharge.ConnectChargeTest.await;
import static com.ellano.wecharge.ConnectChargeTest.secondsLeft;
import static com.ellano.wecharge.ConnectChargeTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other charge screens and parts (GSConnectActivity, GSConnectChargeV2Activity, GSChargeActivity,
 * GSBleService) and ChargeHelper's rules, against the backend replacement and a charger.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeScreensTest {

    private StubServer server;
    /**
     * Names of the listener callbacks in the order they ran; happened polls it.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        AppHost.grantDeclared(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        // Bluetooth starts on; tests that need it off switch it off themselves.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // bindService creates the service named in the manifest, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        AppConfig.connectType = AppConfig.connectTypeBluetooth;
        AppConfig.macAddress = MAC;
    }

    @After
    public void tearDown() throws Exception {
        // The property is JVM-wide, so it is cleared to keep later test classes on Robolectric's
        // default service binding.
        System.clearProperty("robolectric.bindRealServices");
        AppHost.stop(server);
    }

    private Callable<Boolean> happened(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        };
    }

    /**
     * Compares only the latest toast, so a test expecting the same text twice must call
     * ShadowToast.reset in between, as the V2 connect test does.
     */
    private Callable<Boolean> toasted(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * On the main looper the event keeps its name; elsewhere it gets a suffix, so
     * await(happened("connected")) fails by timeout if the callback ran on another thread.
     */
    private String onMain(String event) {
        return Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main thread";
    }

    /**
     * Given macAddress and chargeTime 1800, the screen must reach the countdown with the charger
     * discharging; more than 1790 seconds left means the countdown began at the given time, with
     * under ten seconds spent.
     */
    @Test
    public void connectActivityChargesTheGivenMacThroughTheKeyExchangeAndCountsDownItsTime() throws Exception {
        Charger charger = Charger.install(MAC);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSConnectActivity.class);
        intent.putExtra("macAddress", MAC);
        intent.putExtra("chargeTime", 1800);
        GSConnectActivity screen = Robolectric.buildActivity(GSConnectActivity.class, intent).setup().get();
        await(shows(screen, R.id.charge_loading));
        assertEquals(Charger.DISCHARGING, charger.status());
        assertTrue(secondsLeft(screen) > 1790);
        assertFalse(shows(screen, R.id.connect_layout).call());
    }

    /**
     * Bluetooth starts off, and the V2 screen must switch it on and connect, then reconnect once
     * more on its own. Next the charger leaves range, giving a disconnect toast, and a manual
     * reconnectService with no charger in reach gives a failure toast.
     */
    @Test
    public void connectV2ScansAndConnectsByMacAfterSwitchingBluetoothOn() throws Exception {
        Charger charger = Charger.install(MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSConnectChargeV2Activity.class);
        intent.putExtra("params", "connect");
        GSConnectChargeV2Activity screen = Robolectric.buildActivity(GSConnectChargeV2Activity.class, intent).setup().get();
        await(toasted("连接成功"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // the reconnect 5 s after switching Bluetooth on
        ShadowToast.reset();
        await(toasted("连接成功"));

        // Each of these steps waits for a different toast, so the latest-toast check cannot match
        // a stale one.
        charger.outOfRange();
        await(toasted("连接断开"));
        screen.reconnectService();
        await(toasted("连接失败"));
    }

    /**
     * The second price row (index 1) is the 60-minute plan, so the charger must run 60 minutes and
     * the countdown must start above 3590 seconds, which is 60 × 60 less a few seconds.
     */
    @Test
    public void theTimeChosenOnThePriceListIsTheTimeCharged() throws Exception {
        Charger charger = Charger.install(MAC);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSChargeActivity.class);
        intent.putExtra("macAddress", MAC);
        GSChargeActivity prices = Robolectric.buildActivity(GSChargeActivity.class, intent).setup().get();
        ListView list = (ListView) prices.findViewById(R.id.listview);
        // ListView children exist only after populateItems, so getChildAt would return null
        // without it.
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        prices.findViewById(R.id.charge_btn).performClick();
        // The price screen starts the charge screen in "charge" mode; the test builds that screen
        // itself from the captured intent.
        Intent next = shadowOf(prices).getNextStartedActivity();
        assertEquals("charge", next.getStringExtra("params"));
        GSConnectChargeActivity screen = Robolectric.buildActivity(GSConnectChargeActivity.class, next).setup().get();
        await(shows(screen, R.id.charge_loading));
        assertEquals(60, charger.minutesLeft());
        assertTrue(secondsLeft(screen) > 3590);
    }

    @Test
    public void bleServiceIsHandedOutWhenBoundAndDrivesItsChargeHelper() throws Exception {
        // A one-element array lets the anonymous ServiceConnection hand the service back to the
        // test.
        final GSBleService[] bound = new GSBleService[1];
        // With bindRealServices set in setUp, Robolectric creates GSBleService itself, so the
        // binder is its real LocalBinder.
        RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), GSBleService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        bound[0] = ((GSBleService.LocalBinder) service).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bound[0] != null;
            }
        });
        GSBleService service = bound[0];
        // Creating the service also places it on the application, where other code reaches it as
        // bleService.
        assertSame(service, MyApplication.getInstance().bleService);
        assertFalse(service.isConnected());
        service.setListener(new ChargeListener() {
            @Override
            public void onFail() {
                events.add("failed");
            }
        });
        ChargeCommand command = new ChargeCommand() {
            @Override
            public void onSuccess() {
                events.add("charged");
            }
        };
        // No charger in reach: startCharge's connect fails to the listener.
        service.startCharge(30, command);
        // The connect failure goes to the listener, and the command's onSuccess is never called.
        await(happened("failed"));
        assertFalse(events.contains("charged"));

        // With a charger now in reach, the same command succeeds and the charger runs the
        // requested 30 minutes.
        Charger charger = Charger.install(MAC);
        service.startCharge(30, command);
        await(happened("charged"));
        assertEquals(30, charger.minutesLeft());
        assertTrue(service.isConnected());
        assertTrue(service.isCharging());
        service.stopCharge();
        // Lets the stop reach the charger and the server before the state is checked.
        ConnectChargeTest.settle();
        assertFalse(service.isCharging());
        assertEquals(Charger.IDLE, charger.status());
    }

    @Test
    public void chargeHelperStartsTheChargerOnlyWithTheServersCommandAndAnswersOnTheMainThread() throws Exception {
        new ChargeHelper(RuntimeEnvironment.getApplication()).disconnect();
        // The application's own helper is tested, not the one built on the previous line.
        final ChargeHelper helper = MyApplication.getInstance().chargeHelper;
        Charger charger = Charger.install(MAC);
        final ChargeListener listener = new ChargeListener() {
            @Override
            public void onSuccess() {
                events.add(onMain("connected"));
            }

            @Override
            public void onFail() {
                events.add(onMain("failed"));
            }
        };
        helper.connectDevice(listener);
        await(happened("connected"));

        // minute 0: the server signs nothing, so the charger is never started and no success comes.
        helper.startCharge(0, new ChargeCommand() {
            @Override
            public void onSuccess() {
                events.add("started 0");
            }
        });
        // A second of settling with no start shows the zero-minute request was dropped, not merely
        // slow.
        ConnectChargeTest.settle();
        assertEquals(Charger.IDLE, charger.status());

        helper.startCharge(45, new ChargeCommand() {
            @Override
            public void onSuccess() {
                events.add(onMain("started"));
            }
        });
        await(happened("started"));
        // Even after a later start succeeded, the zero-minute command's callback never ran.
        assertFalse(events.contains("started 0"));
        assertEquals(45, charger.minutesLeft());
        assertTrue(helper.isCharging());

        // The device data arrives as its status and minutes left joined by a space, and it must
        // arrive on the main thread.
        helper.readDeviceData(new ChargeHelper.ChargeCallback() {
            @Override
            public void onDeviceData(DeviceData data) {
                events.add(onMain(data.getStatus() + " " + data.getMinutesLeft()));
            }
        });
        await(happened("01 45"));

        // A second disconnect must not throw; after it, with the charger out of range, a fresh
        // connect must report failure on the main thread.
        helper.disconnect();
        helper.disconnect();
        charger.outOfRange();
        helper.connectDevice(listener);
        await(happened("failed"));
    }

    /**
     * An in-use charger refuses the command, which the screen reports with the same toast as a
     * server error. Destroying the activity must close the GATT client it opened.
     */
    @Test
    public void connectActivityTellsOfARefusedCommandAndClosesItsGattClientWhenDestroyed() throws Exception {
        Charger.install(MAC).setInUse();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSConnectActivity.class);
        intent.putExtra("macAddress", MAC);
        ActivityController<GSConnectActivity> controller = Robolectric.buildActivity(GSConnectActivity.class, intent).setup();
        await(toasted("网络连接失败，请检查网络连接后重试"));
        controller.pause().stop().destroy();
        // The same address as MAC in colon form; the first GATT opened to it must be closed.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:01");
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void connectActivityTellsOfAnErrorStatusFromThePartnerServer() throws Exception {
        Charger.install(MAC);
        // A local server answering 500 takes the place of the partner endpoint, so key
        // verification receives an error status.
        HttpServer partner = AppHost.replying(500, "Internal Server Error");
        ApiClient.keyVerifyUrl = AppHost.urlOf(partner) + "secret/key/verify";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSConnectActivity.class);
        intent.putExtra("macAddress", MAC);
        Robolectric.buildActivity(GSConnectActivity.class, intent).setup();
        await(toasted("网络连接失败，请检查网络连接后重试"));
        // Stopped with no delay once the toast has shown.
        partner.stop(0);
    }

    @Test
    public void connectV2UnbindsItsServiceWhenDestroyed() throws Exception {
        Charger.install(MAC);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSConnectChargeV2Activity.class);
        intent.putExtra("params", "connect");
        ActivityController<GSConnectChargeV2Activity> controller = Robolectric.buildActivity(GSConnectChargeV2Activity.class, intent).setup();
        await(toasted("连接成功"));
        controller.pause().stop().destroy();
        // After destroy, no ServiceConnection of the application is still bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void connectV2ShowsAFailedDeviceTypeRequestOnItsLoadingPage() throws Exception {
        // With the backend down, the device-type request fails, and the error must show in the
        // first loading layout's tip.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSConnectChargeV2Activity.class);
        intent.putExtra("params", "connect");
        final GSConnectChargeV2Activity screen = Robolectric.buildActivity(GSConnectChargeV2Activity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "网络连接失败，请检查网络连接后重试".equals(ConnectChargeTest.text(screen, R.id.loadingOne_tip));
            }
        });
    }
}
