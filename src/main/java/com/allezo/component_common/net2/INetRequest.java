/*
 * Declares the network calls offered to callers: JSON POST, form POST and GET. Each comes in an
 * asynchronous form that reports through OnNetRequestListener and a synchronous form that returns
 * a Response. Overloads differ only in whether headers and params are given.
 */
package com.allezo.component_common.net2;

import androidx.collection.ArrayMap;

public interface INetRequest {

    /**
     * 30 s
     */
    int TIMEOUT = 30000;

    void postJson(String url, String jsonParams, OnNetRequestListener onNetRequestListener);

    void postJson(String url, String jsonParams, ArrayMap<String, String> headers,
                  OnNetRequestListener onNetRequestListener);

    /**
     * Sync variants block the calling thread until the reply arrives, so on Android they must run
     * off the main thread.
     */
    Response postJsonSync(String url, String jsonParams);

    Response postJsonSync(String url, String jsonParams, ArrayMap<String, String> headers);

    void post(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params,
              OnNetRequestListener onNetRequestListener);

    void post(String url, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener);

    void post(String url, OnNetRequestListener onNetRequestListener);

    Response postSync(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params);

    Response postSync(String url, ArrayMap<String, String> params);

    Response postSync(String url);

    void get(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params,
             OnNetRequestListener onNetRequestListener);

    void get(String url, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener);

    void get(String url, OnNetRequestListener onNetRequestListener);

    Response getSync(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params);

    Response getSync(String url, ArrayMap<String, String> params);

    Response getSync(String url);
}
