/*
 * Runs the app from its launcher screen. It starts the server and sets the device location, builds
 * the splash, and waits until the splash finishes. It then builds the map from the intent the
 * splash started and waits for markers before printing them. The finally block stops the server
 * even when a build or a wait throws.
 */
package com.ellano.wecharge;

import android.app.Activity;
import android.content.Intent;

import com.ellano.wecharge.activity.GSMapActivity;
import com.ellano.wecharge.activity.GSSplashActivity;
import com.ellano.wecharge.stubserver.StubServer;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test: launches the launcher activity under Robolectric
 * against the backend replacement, with the phone placed in Shenzhen, and prints each screen it
 * reaches and the shops the map shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppHost.start();
        try {
            // Set before any activity exists, so every screen built afterwards reads this point.
            AppHost.placePhone(22.5405, 113.9440);
            final Activity splash = Robolectric.buildActivity(GSSplashActivity.class).setup().get();
            System.out.println("Screen: " + splash.getClass().getSimpleName());
            AppHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return splash.isFinishing();
                }
            });
            // The splash's intent is only recorded, not run. Building the map from that intent
            // carries its extras over.
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity map = Robolectric.buildActivity(GSMapActivity.class, next).setup().get();
            System.out.println("Screen: " + map.getClass().getSimpleName());
            final TencentMap tencentMap = ((MapView) map.findViewById(R.id.map)).getMap();
            AppHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait needs more than one marker, so a map showing a single marker does
                    // not end it.
                    return tencentMap.getMarkers().size() > 1;
                }
            });
            for (Marker marker : tencentMap.getMarkers()) {
                System.out.println("Marker: " + marker.getTitle() + " " + marker.getSnippet());
            }
        } finally {
            server.stop();
        }
    }
}
