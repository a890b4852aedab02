/*
 * Wraps the platform's default X509 trust manager, found once at construction, and hands every
 * client check, server check and issuer query to it, so its certificate decisions are the
 * platform's.
 */
package com.allezo.component_common.net;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 使用平台默认的证书校验
 */
public class IgnoreX509TrustManager implements X509TrustManager {

    private final X509TrustManager platform;

    /**
     * Delegates to the platform default trust manager, so an untrusted certificate is still
     * rejected.
     */
    public IgnoreX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // Takes the first X509TrustManager the factory offers; the loop stops there.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    found = (X509TrustManager) trustManager;
                    break;
                }
            }
            platform = found;
        } catch (Exception e) {
            // A missing algorithm or a failed init becomes an unchecked exception with its cause
            // kept, so construction fails instead of returning an object.
            throw new IllegalStateException("no platform trust manager", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
