/*
 * Wraps the BluetoothDevice that one scan callback reported; BleManager compares results by its
 * address.
 */
package com.ellano.wecharge.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by a BLE scan.
 */
public class ScanResult {
    private BluetoothDevice device;

    public ScanResult(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
