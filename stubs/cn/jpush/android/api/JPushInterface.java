// Stand-in for the JPush SDK's JPushInterface (push notifications): plain stand-in, no push service is reached.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Unlike JPush, starts no service; only logs.
     */
    public static void init(Context context) {
        if (debugMode) {
            Log.d("JPush", "init: push stand-in, no registration");
        }
    }
}
