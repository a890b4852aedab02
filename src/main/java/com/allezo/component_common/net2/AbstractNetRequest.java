/*
 * Maps every public overload of INetRequest onto two abstract hooks, sync and async, that
 * subclasses implement. Each overload fixes the HTTP method and passes null for omitted headers. A
 * params map is turned into one URL-encoded string by packParams, while postJson passes its JSON
 * text unchanged in that same params slot. Subclasses therefore receive form data and JSON alike
 * as one string and must tell them apart themselves.
 */
package com.allezo.component_common.net2;

import android.net.Uri;

import androidx.collection.ArrayMap;

import com.allezo.component_common.ThreadPool;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public abstract class AbstractNetRequest implements INetRequest {

    public enum Method {
        GET,
        POST
    }

    /**
     * Instance field initializer, so each construction calls ThreadPool.newCachedThreadPool with
     * the name INetRequest; subclasses use it to run async work off the caller's thread.
     */
    protected ExecutorService netRequestPool = ThreadPool.newCachedThreadPool("INetRequest");

    public AbstractNetRequest() {
    }

    @Override
    public void postJson(String url, String jsonParams, OnNetRequestListener onNetRequestListener) {
        // JSON text travels in the params slot; the subclass decides from its content how to send
        // it.
        async(url, Method.POST, null, jsonParams, onNetRequestListener);
    }

    @Override
    public void postJson(String url, String jsonParams, ArrayMap<String, String> headers,
                         OnNetRequestListener onNetRequestListener) {
        async(url, Method.POST, headers, jsonParams, onNetRequestListener);
    }

    @Override
    public Response postJsonSync(String url, String jsonParams) {
        return sync(url, Method.POST, null, jsonParams);
    }

    @Override
    public Response postJsonSync(String url, String jsonParams, ArrayMap<String, String> headers) {
        return sync(url, Method.POST, headers, jsonParams);
    }

    @Override
    public void post(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params,
                     OnNetRequestListener onNetRequestListener) {
        async(url, Method.POST, headers, packParams(params), onNetRequestListener);
    }

    @Override
    public void post(String url, ArrayMap<String, String> params,
                     OnNetRequestListener onNetRequestListener) {
        async(url, Method.POST, null, packParams(params), onNetRequestListener);
    }

    @Override
    public void post(String url, OnNetRequestListener onNetRequestListener) {
        // With no params, null is passed, so the subclass has to supply a POST body itself.
        async(url, Method.POST, null, null, onNetRequestListener);
    }

    @Override
    public Response postSync(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params) {
        return sync(url, Method.POST, headers, packParams(params));
    }

    @Override
    public Response postSync(String url, ArrayMap<String, String> params) {
        return sync(url, Method.POST, null, packParams(params));
    }

    @Override public Response postSync(String url) {
        return sync(url, Method.POST, null, null);
    }


    @Override
    public void get(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params,
                    OnNetRequestListener onNetRequestListener) {
        async(url, Method.GET, headers, packParams(params), onNetRequestListener);
    }

    @Override
    public void get(String url, ArrayMap<String, String> params,
                    OnNetRequestListener onNetRequestListener) {
        async(url, Method.GET, null, packParams(params), onNetRequestListener);
    }

    @Override
    public void get(String url, OnNetRequestListener onNetRequestListener) {
        async(url, Method.GET, null, null, onNetRequestListener);
    }

    @Override
    public Response getSync(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params) {
        return sync(url, Method.GET, headers, packParams(params));
    }

    @Override
    public Response getSync(String url, ArrayMap<String, String> params) {
        return sync(url, Method.GET, null, packParams(params));
    }

    @Override
    public Response getSync(String url) {
        return sync(url, Method.GET, null, null);
    }

    /**
     * Blocks until the reply arrives and returns it; async must deliver the outcome through the
     * listener instead.
     */
    protected abstract Response sync(String url, Method method, ArrayMap<String, String> headers, String params);

    protected abstract void async(String url, Method method, ArrayMap<String, String> headers, String params,
                                  OnNetRequestListener onNetRequestListener);

    /**
     * Returns null for a null or empty map. Otherwise it joins key=value pairs with &, with each
     * side encoded by Uri.encode, and removes the final &. Example: {a=1, b=x y} gives
     * a=1&b=x%20y, in the map's iteration order.
     */
    private String packParams(ArrayMap<String, String> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> item : params.entrySet()) {
            stringBuilder.append(Uri.encode(item.getKey()));
            stringBuilder.append("=");
            stringBuilder.append(Uri.encode(item.getValue()));
            stringBuilder.append("&");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

}
