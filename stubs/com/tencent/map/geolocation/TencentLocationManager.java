// Stand-in for the Tencent location SDK's TencentLocationManager: reports the location that Android's
// LocationManager holds (the newest last-known fix of the GPS and network providers) to the listener on the
// main thread, then forwards each new fix of those providers until the updates are paused or removed.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static TencentLocationManager instance;

    private final Context appContext;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<>();
    private boolean paused;

    private TencentLocationManager(Context context) {
        appContext = context.getApplicationContext();
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    /**
     * The request is ignored here, whereas the SDK uses its interval and level settings.
     */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        paused = false;
        LocationListener forwarder = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!paused) {
                    listener.onLocationChanged(new TencentLocation(location), TencentLocation.ERROR_OK, "OK");
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(listener, forwarder);
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                locationManager.requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // 无权限或无此定位源：跳过
            }
        }
        final Location first = newest;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paused || !listeners.containsKey(listener)) {
                    return;
                }
                if (first != null) {
                    listener.onLocationChanged(new TencentLocation(first), TencentLocation.ERROR_OK, "OK");
                } else {
                    listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no location available");
                }
            }
        });
        // Always 0, even when no provider could be registered, whereas the SDK returns a non-zero
        // code when a request cannot start.
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener forwarder = listeners.remove(listener);
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
    }

    public void pauseLocationUpdates() {
        paused = true;
    }
}
