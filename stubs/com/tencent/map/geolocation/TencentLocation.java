// Stand-in for the Tencent location SDK's TencentLocation: a fix, read from an android.location.Location.
package com.tencent.map.geolocation;

import android.location.Location;

/**
 * In the Tencent SDK this is an interface, not a class.
 */
public class TencentLocation {
    public static final int ERROR_OK = 0;
    public static final int ERROR_UNKNOWN = 404;

    private final Location location;

    TencentLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public float getBearing() {
        return location.getBearing();
    }
}
