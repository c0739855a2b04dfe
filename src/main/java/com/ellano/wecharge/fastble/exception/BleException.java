/*
 * Carries only a message text, such as the status of a failed connection.
 */
package com.ellano.wecharge.fastble.exception;

/**
 * A BLE scan or connection failure, handed to GattCallback.
 */
public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
