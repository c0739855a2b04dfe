/*
 * Both outcome methods are empty, so a caller overrides only the ones it needs.
 */
package com.ellano.wecharge.basecharge;

/**
 * Result of ChargeHelper.connectDevice (and of the listener set with setListener): connected
 * with the charger's service found, or not. Called on the main thread.
 */
public class ChargeListener {

    public void onSuccess() {
    }

    public void onFail() {
    }
}
