/*
 * Funnels every get and post overload, with or without headers or params, into one abstract
 * request call that a subclass implements, passing null for whatever the shorter overload omits.
 * The short postJson form forwards to the headers variant with null headers, which is left to the
 * subclass like request.
 */
package com.allezo.component_common.net;

import androidx.collection.ArrayMap;

@Deprecated
public abstract class AbstractNetRequest implements INetRequest {

    /**
     * NativeRequestImp sends name() as the HTTP method, so the constant names must stay valid HTTP
     * verbs.
     */
    public enum Method {
        GET,
        POST
    }

    @Override
    public void postJson(String url, String json, OnNetRequestListener onNetRequestListener) {
        postJson(url, null, json, onNetRequestListener);
    }

    @Override
    public void post(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener) {
        request(Method.POST, url, headers, params, onNetRequestListener);
    }

    @Override
    public void post(String url, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener) {
        request(Method.POST, url, null, params, onNetRequestListener);
    }

    @Override
    public void post(String url, OnNetRequestListener onNetRequestListener) {
        request(Method.POST, url, null, null, onNetRequestListener);
    }

    @Override
    public void get(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener) {
        request(Method.GET, url, headers, params, onNetRequestListener);
    }

    @Override
    public void get(String url, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener) {
        request(Method.GET, url, null, params, onNetRequestListener);
    }

    @Override
    public void get(String url, OnNetRequestListener onNetRequestListener) {
        request(Method.GET, url, null, null, onNetRequestListener);
    }

    /**
     * Receives null headers and params from the shorter overloads, so implementations must accept
     * both.
     */
    public abstract void request(Method method, String url, ArrayMap<String, String> headers, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener);
}
