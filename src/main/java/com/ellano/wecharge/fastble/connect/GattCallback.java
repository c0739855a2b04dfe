/*
 * Connection events from connectGatt pass through onConnectionStateChange, which uses the
 * connected flag to tell a dropped link from a failed attempt. onFoundDevice and onConnecting are
 * fired by BleManager.scanAndConnect before any of these events.
 */
package com.ellano.wecharge.fastble.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import com.ellano.wecharge.fastble.data.ScanResult;
import com.ellano.wecharge.fastble.exception.BleException;

/**
 * Callback of BleManager.scanAndConnect. It turns connection state changes into
 * onConnectSuccess (then starts service discovery), onDisconnect or onConnectError. GATT events
 * arrive on a binder thread.
 */
public abstract class GattCallback extends BluetoothGattCallback {
    /**
     * It is set on a successful connect and cleared on the next disconnect. It decides whether a
     * failure is reported as onDisconnect or onConnectError.
     */
    private boolean connected;

    public abstract void onFoundDevice(ScanResult result);

    public abstract void onConnecting(BluetoothGatt gatt, int status);

    public abstract void onConnectError(BleException e);

    public abstract void onConnectSuccess(BluetoothGatt gatt, int status);

    public abstract void onDisconnect(BluetoothGatt gatt, int status, BleException e);

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            onConnectSuccess(gatt, status);
            // Service discovery starts only after onConnectSuccess has returned.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Any failure or disconnect closes this gatt, so connecting again needs a new
            // connectGatt.
            gatt.close();
            if (connected) {
                connected = false;
                onDisconnect(gatt, status, new BleException("disconnected, status " + status));
            } else {
                onConnectError(new BleException("connect failed, status " + status));
            }
        }
    }
}
