package com.ellano.wecharge.inteface;

/**
 * Listener that LoadingView holds (setOnHandlerListener).
 */
public interface LoadingListener {
}
