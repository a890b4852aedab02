/*
 * Hostname checker for HTTPS connections that passes every decision to the platform's default
 * verifier unchanged.
 */
package com.allezo.component_common.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 使用平台默认的 host name 校验
 */
public class IgnoreHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The default is fetched on each call, so a later change to it applies here too.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
