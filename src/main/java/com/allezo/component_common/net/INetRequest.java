/*
 * Declares the legacy callback-based HTTP client contract: GET, form POST and JSON POST overloads,
 * each reporting through OnNetRequestListener. The listener's default getDataType reads the Data
 * type argument from the implementing class's first generic interface, which an implementation can
 * use to parse the response body into data.
 */
package com.allezo.component_common.net;

import androidx.collection.ArrayMap;

import com.allezo.component_log.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

@Deprecated
public interface INetRequest {

    /**
     * In milliseconds, i.e. 30 seconds; NativeRequestImp applies it as both connect and read
     * timeout.
     */
    int TIMEOUT = 30 * 1000;

    void postJson(String url, ArrayMap<String, String> headers, String json, OnNetRequestListener onNetRequestListener);

    void postJson(String url, String json, OnNetRequestListener onNetRequestListener);

    void post(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener);

    void post(String url, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener);

    void post(String url, OnNetRequestListener onNetRequestListener);

    void get(String url, ArrayMap<String, String> headers, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener);

    void get(String url, ArrayMap<String, String> params, OnNetRequestListener onNetRequestListener);

    void get(String url, OnNetRequestListener onNetRequestListener);

    interface OnNetRequestListener<Data> {
        /**
         * 回调函数，主要关注，code，msg以及data将要被转一下类的就行，转换失败会明显表现出来
         *
         * @param isSuccessful 是否成功
         * @param response     网络请求响应体
         * @param data         解析响应体之后的数据,结合 {@link #getDataType()}
         * @param code         错误编码
         * @param msg          错误描述
         */
        void onCompleted(boolean isSuccessful, String response, Data data, int code, String msg);

        /**
         * 通过实现类声明的第一个泛型接口获取Data的实际类型，获取不到时返回null
         *
         * @return Data的类型，或者null
         */
        default Type getDataType() {
            try {
                Type[] types = this.getClass().getGenericInterfaces();
                if (types.length == 0) {
                    return null;
                }
                // Only the first declared interface is read: new OnNetRequestListener<User>(){...}
                // yields User, while a lambda or a raw implementation exposes a plain Class and
                // yields null.
                Type type = types[0];
                if (type instanceof Class) {
                    return null;
                }
                ParameterizedType parameterizedType = (ParameterizedType) type;
                //获取泛型中的类型
                return parameterizedType.getActualTypeArguments()[0];
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("INetRequest", "getDataType 解析异常", e);
            }
            return null;
        }
    }
}
