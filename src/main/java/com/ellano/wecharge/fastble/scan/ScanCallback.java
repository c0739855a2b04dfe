/*
 * Holds the scan length that BleManager.scanDevice reads. onDeviceFound is called from inside the
 * LE scan callback, and onScanComplete from the main-thread timeout.
 */
package com.ellano.wecharge.fastble.scan;

import com.ellano.wecharge.fastble.data.ScanResult;

/**
 * Callback of BleManager.scanDevice: each new device once, then all devices when the scan time
 * is up.
 */
public abstract class ScanCallback {
    /**
     * This is in milliseconds and is also the delay of the runnable that stops the scan.
     */
    private long timeoutMillis;

    public ScanCallback(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public abstract void onDeviceFound(ScanResult result);

    public abstract void onScanComplete(ScanResult[] results);
}
