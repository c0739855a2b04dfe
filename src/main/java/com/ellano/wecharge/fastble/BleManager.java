/*
 * Runs timed LE scans through startScan, which keeps the one active scan callback in
 * leScanCallback and posts a main-thread timeout that acts only while that callback is still
 * current. Because of that check, a newer scan or stopScan cancels an older scan's timeout.
 * scanDevice collects distinct devices by address and reports them all when the timeout fires.
 * scanAndConnect stops at the first address match and connects on the main thread, keeping the
 * single BluetoothGatt that closeGatt releases before a new connect and on close. init must run
 * before any scan.
 */
package com.ellano.wecharge.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ellano.wecharge.fastble.connect.GattCallback;
import com.ellano.wecharge.fastble.data.ScanResult;
import com.ellano.wecharge.fastble.exception.BleException;
import com.ellano.wecharge.fastble.scan.ScanCallback;
import com.ellano.wecharge.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE scanning and connecting on android.bluetooth: a timed LE scan (BluetoothAdapter.startLeScan)
 * that reports each device once, and a scan for one MAC ("AA:BB:CC:DD:EE:FF") that connects to it
 * with BluetoothDevice.connectGatt. One scan or connection at a time.
 */
public class BleManager {
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Scan timeouts and the connect step of scanAndConnect run on this main-looper handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public BleManager(Context context) {
        // The application context outlives any Activity, and it is the context later passed to
        // connectGatt.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void init() {
        // While bluetoothAdapter is null, startScan returns false, so every scan fails until init
        // has run.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Scans for timeout ms. Returns false when the adapter is missing or off, or the scan did not
     * start.
     */
    public boolean scanDevice(final ScanCallback callback) {
        final List<ScanResult> results = new ArrayList<>();
        return startScan(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // onLeScan and the timeout run on different threads, so both lock results. A
                // device that advertises three times matches by address and is reported once.
                synchronized (results) {
                    for (ScanResult result : results) {
                        if (result.getDevice().getAddress().equals(device.getAddress())) {
                            return;
                        }
                    }
                    ScanResult result = new ScanResult(device);
                    results.add(result);
                    callback.onDeviceFound(result);
                }
            }
        }, callback.getTimeoutMillis(), new Runnable() {
            @Override
            public void run() {
                synchronized (results) {
                    // Gives every distinct device in the order first seen, or an empty array when
                    // nothing answered.
                    callback.onScanComplete(results.toArray(new ScanResult[results.size()]));
                }
            }
        });
    }

    /**
     * Scans up to timeout ms for the device whose address equals mac (case ignored), then
     * connects to it. A miss or a scan that cannot start gives onConnectError.
     */
    public boolean scanAndConnect(final String mac, long timeout, final boolean autoConnect, final GattCallback callback) {
        // A one-element array lets the anonymous callbacks set it. Under its lock only the first
        // matching report passes, even when two reports arrive together.
        final boolean[] found = new boolean[1];
        boolean started = startScan(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                synchronized (found) {
                    if (found[0] || !device.getAddress().equalsIgnoreCase(mac)) {
                        return;
                    }
                    found[0] = true;
                }
                // The connect step is posted to the main thread. There stopScan clears
                // leScanCallback, so the pending timeout no longer matches and does nothing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                        callback.onFoundDevice(new ScanResult(device));
                        // Releases any earlier connection before connectGatt replaces the field.
                        closeGatt();
                        bluetoothGatt = device.connectGatt(context, autoConnect, callback);
                        callback.onConnecting(bluetoothGatt, 0);
                    }
                });
            }
        }, timeout, new Runnable() {
            @Override
            public void run() {
                // Covers a timeout that fires after the match but before the posted connect runs.
                // leScanCallback is still current then, so without this check a found device would
                // also get onConnectError.
                synchronized (found) {
                    if (found[0]) {
                        return;
                    }
                }
                callback.onConnectError(new BleException("device " + mac + " not found"));
            }
        });
        // startScan posts no timeout when it fails, so this is the only error reported in that
        // case.
        if (!started) {
            callback.onConnectError(new BleException("scan could not start"));
        }
        return started;
    }

    /**
     * Stops a running scan and closes the connection.
     */
    public void close() {
        stopScan();
        closeGatt();
    }

    private boolean startScan(BluetoothAdapter.LeScanCallback scanCallback, long timeout, final Runnable onTimeout) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            LogUtils.warn("BleManager", "BluetoothAdapter not available or off");
            return false;
        }
        // Unregisters any earlier scan, so that scan's pending timeout sees a different current
        // callback and returns.
        stopScan();
        leScanCallback = scanCallback;
        if (!bluetoothAdapter.startLeScan(scanCallback)) {
            leScanCallback = null;
            return false;
        }
        final BluetoothAdapter.LeScanCallback current = scanCallback;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the scan that posted this timeout may end itself, because a later scan or
                // stopScan has already replaced leScanCallback.
                if (leScanCallback == current) {
                    stopScan();
                    onTimeout.run();
                }
            }
        }, timeout);
        return true;
    }

    private void stopScan() {
        // With no scan running, it only sets the field to null again.
        if (leScanCallback != null && bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        leScanCallback = null;
    }

    private void closeGatt() {
        if (bluetoothGatt != null) {
            // Disconnects before closing, then nulls the field so a second call does nothing.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }
}
