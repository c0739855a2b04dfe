/*
 * onGranted does nothing by default, so a subclass overrides it with the follow-up work.
 */
package com.ellano.wecharge.basecharge;

/**
 * Run by GSConnectChargeActivity once the location permission is granted.
 */
public class PermissionCallback {

    public void onGranted() {
    }
}
