/*
 * Read-only key reply; key holds the encrypted, Base64-encoded private key.
 */
package com.ellano.wecharge.Entity;

/**
 * 私钥（key/get 返回的 data，RSA 加密后 Base64）
 */
public class GSPrivateKeyEntity {
    private String key;

    public String getKey() {
        return key;
    }
}
