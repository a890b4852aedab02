/*
 * Builds an SSL context for a chosen protocol and hands out its socket factories; certificate
 * trust depends entirely on the trust managers the caller supplies.
 */
package com.allezo.component_common.net;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * 不验证https证书，适用于调用https接口时，https证书string内容是由服务器生成，存在安全隐患
 * 所以开发的时候，最好生成证书文件（.cer文件）打包到APP里面
 */
public class IgnoreSocketFactory {

    private final SSLContext ctx;

    public IgnoreSocketFactory(String protocol, TrustManager... trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        ctx = SSLContext.getInstance(protocol);
        // Null key managers and random source make the context fall back to the installed provider
        // defaults.
        ctx.init(null, trustManagers, null);
    }

    public final SSLSocketFactory getSocketFactory() {
        return ctx == null ? null : ctx.getSocketFactory();
    }
}
