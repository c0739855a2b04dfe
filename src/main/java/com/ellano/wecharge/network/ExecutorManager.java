/*
 * A lazily created singleton wraps a main-looper Handler in an Executor, so getExecutor and
 * execute both queue work on the main thread in posting order.
 */
package com.ellano.wecharge.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs request callbacks on the Android main thread.
 */
public class ExecutorManager {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ExecutorManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Returns at once, and the runnable runs later on the main thread, even when posted
            // from it.
            handler.post(command);
        }
    };

    public static ExecutorManager getInstance() {
        if (instance == null) {
            synchronized (ExecutorManager.class) {
                if (instance == null) {
                    instance = new ExecutorManager();
                }
            }
        }
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
