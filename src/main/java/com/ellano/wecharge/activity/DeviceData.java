/*
 * Mutable holder for one charger state read; ChargeHelper fills it and hands it to its callbacks.
 */
package com.ellano.wecharge.activity;

/**
 * The charger's state as ChargeHelper.readDeviceData reads it: status is the status code
 * ("00", "01", "02" or "80"), minutesLeft the minutes left as a decimal string. The referrer can be
 * set but has no getter here.
 */
public class DeviceData {

    /**
     * A decimal string, e.g. bytes 0x00 0x5A give "90"; parse it before doing arithmetic.
     */
    private String minutesLeft;
    /**
     * Two lowercase hex digits, so compare with "01", not "1" or "0x01".
     */
    private String status;

    private String referrer;

    public String getMinutesLeft() {
        return minutesLeft;
    }

    public void setMinutesLeft(String minutesLeft) {
        this.minutesLeft = minutesLeft;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

}
