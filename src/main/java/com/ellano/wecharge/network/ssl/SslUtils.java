/*
 * Builds the TLS socket factory and X509 trust manager that OkHttp takes as a pair. getSslConfig
 * works in three steps. It chooses where certificates come from: the platform's default store when
 * none are given, or else an in-memory store holding only the supplied ones. It then loads a
 * client key from a BKS stream if one is supplied. Last, it initialises one TLS SSLContext from
 * both. Any failure along the way is rethrown as IllegalStateException, so callers deal with a
 * single unchecked exception type.
 */
package com.ellano.wecharge.network.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory and trust manager for OkHttp. Without certificates the platform's default trust
 * is used; given certificates are trusted instead; a BKS file and password give a client key.
 */
public class SslUtils {

    /**
     * Result of getSslConfig. socketFactory comes from an SSLContext initialised with exactly this
     * trustManager, so the two belong together when handed to a client.
     */
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    public static SslConfig getSslConfig(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            if (certificates == null || certificates.length == 0) {
                // A null KeyStore makes the factory use the platform's default certificate store.
                trustFactory.init((KeyStore) null);
            } else {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null input creates an empty store, and this must happen before any
                // entry can be set.
                trustStore.load(null, null);
                java.security.cert.CertificateFactory certificateFactory =
                        java.security.cert.CertificateFactory.getInstance("X.509");
                // Aliases are the array positions "0", "1", and so on, so each certificate gets
                // its own entry. A stream that does not parse as X.509 throws here and ends in the
                // IllegalStateException below.
                int index = 0;
                for (InputStream certificate : certificates) {
                    trustStore.setCertificateEntry(Integer.toString(index++),
                            certificateFactory.generateCertificate(certificate));
                }
                trustFactory.init(trustStore);
            }
            TrustManager[] trustManagers = trustFactory.getTrustManagers();
            X509TrustManager trustManager = null;
            // Only the first X509TrustManager is kept, because OkHttp needs this concrete type
            // alongside the socket factory.
            for (TrustManager manager : trustManagers) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            if (trustManager == null) {
                throw new IllegalStateException("No X509TrustManager: " + Arrays.toString(trustManagers));
            }
            KeyManager[] keyManagers = null;
            // A client key is loaded only when both the stream and the password are present;
            // otherwise keyManagers stays null and no client certificate is offered. The same
            // password opens the store and its key entries.
            if (bksFile != null && password != null) {
                KeyStore clientStore = KeyStore.getInstance("BKS");
                clientStore.load(bksFile, password.toCharArray());
                KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyFactory.init(clientStore, password.toCharArray());
                keyManagers = keyFactory.getKeyManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The context gets only the chosen trust manager, not the whole array, so it checks
            // servers exactly as the returned trustManager does. A null SecureRandom leaves the
            // choice to the provider's default.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            SslConfig config = new SslConfig();
            config.socketFactory = sslContext.getSocketFactory();
            config.trustManager = trustManager;
            return config;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
