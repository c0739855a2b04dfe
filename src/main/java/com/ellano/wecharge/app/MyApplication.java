/*
 * Sets up process-wide objects when the app starts and keeps a static handle to itself. Other
 * classes reach the context and the shared ChargeHelper through that handle without a Context of
 * their own. A lifecycle callback records every activity from creation until it is destroyed, and
 * exitApp uses that list to finish all open screens.
 */
package com.ellano.wecharge.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ellano.wecharge.basecharge.ChargeHelper;
import com.ellano.wecharge.service.GSBleService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.sonic.sdk.SonicEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: the shared charger helper, the image loader and the web page engine (the screens that show
 * animated loading images initialise Fresco themselves).
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate; the static getters return null before that runs.
     */
    private static MyApplication instance;

    public ChargeHelper chargeHelper;
    /**
     * Not assigned anywhere in this class.
     */
    public GSBleService bleService;

    /**
     * Holds the activities created and not yet destroyed, in creation order.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, since getInstance, getContext and getAppContext all return this field.
        instance = this;
        // Only stores the context; BLE is set up later, by ChargeHelper.init or on the first
        // connectDevice.
        chargeHelper = new ChargeHelper(this);
        SonicEngine.createInstance();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removed on destroy, so the list does not keep finished screens alive.
                activities.remove(activity);
            }
        });
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Leaves the app: finishes every open screen.
     */
    public void exitApp() {
        // Iterates a copy because finishing an activity can lead to onActivityDestroyed removing
        // it from the list during the loop.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }
}
