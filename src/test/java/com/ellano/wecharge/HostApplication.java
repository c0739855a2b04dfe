/*
 * Runs the app's own start-up only after the native library folder has been pointed at the JVM
 * temp directory, so start-up code reading it sees a real path.
 */
package com.ellano.wecharge;

import com.ellano.wecharge.app.MyApplication;

import java.io.File;

/**
 * The Android host's part under Robolectric: Robolectric leaves ApplicationInfo.nativeLibraryDir
 * null, where Fresco's SoLoader needs a folder, so it is set before the app starts.
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();
        // Must stay after the assignment; swapping the two lines would start the app while the
        // folder is still unset.
        super.onCreate();
    }
}
