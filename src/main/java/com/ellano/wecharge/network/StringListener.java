/*
 * Single-method callback that receives a response body as a string.
 */
package com.ellano.wecharge.network;

public interface StringListener {
    public void onResult(String result);
}
