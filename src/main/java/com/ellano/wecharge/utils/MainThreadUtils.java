/*
 * Lets code on any thread run work on the main thread, through a single Handler bound to the main
 * Looper.
 */
package com.ellano.wecharge.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtils {

    /**
     * Bound to the main Looper when the class loads, so posts from any thread land in the main
     * thread's queue.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread: at once when already there, else posted.
     */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
