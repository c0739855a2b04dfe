/*
 * Callback with a no-op default; override onSuccess to act on a confirmed discharge.
 */
package com.ellano.wecharge.basecharge;

/**
 * Result of ChargeHelper.startCharge: the charger confirmed it is discharging. Called on the
 * main thread.
 */
public class ChargeCommand {

    public void onSuccess() {
    }
}
