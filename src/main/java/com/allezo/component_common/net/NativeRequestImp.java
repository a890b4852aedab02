/*
 * Performs the deprecated HTTP requests with HttpURLConnection on a private pool, wrapping each
 * listener in OnNetRequestListenerOnMain with a Handler on the main Looper before dispatch.
 * request and postJson both end in dispatch, which moves GET params into the query string, keeps
 * the body for POST, and picks internalHttps or internalHttp by the URL prefix. Those open and
 * configure the connection, write any POST body and hand it to processResponse. processResponse
 * turns an HTTP 200 body into parsed data via getDataType and Gson, and every other outcome into a
 * failure callback carrying a Status code or the HTTP code.
 */
package com.allezo.component_common.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.allezo.component_common.Status;
import com.allezo.component_log.Log;
import com.allezo.component_common.ThreadPool;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@Deprecated
public class NativeRequestImp extends AbstractNetRequest {

    public static final String TAG = NativeRequestImp.class.getSimpleName();

    /**
     * Set to the platform default in the constructor and applied to each HTTPS connection when
     * non-null.
     */
    private SSLSocketFactory socketFactory;

    private final IgnoreHostnameVerifier ignoreHostnameVerifier;

    private final Gson gson;

    private final Handler mainHandler;

    /**
     * All network work runs here, so request returns as soon as the task is queued.
     */
    private final ExecutorService threadPool;

    public NativeRequestImp() {
        gson = new Gson();
        socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        ignoreHostnameVerifier = new IgnoreHostnameVerifier();
        mainHandler = new Handler(Looper.getMainLooper());
        threadPool = ThreadPool.newCachedThreadPool("NativeRequestImp");
    }

    /**
     * 校验参数后，把回调包装成主线程回调，再拼接参数分发请求
     */
    @Override
    public void request(final Method method,
                        final String url,
                        final ArrayMap<String, String> headers,
                        final ArrayMap<String, String> params,
                        OnNetRequestListener onNetRequestListener) {
        // With no listener there is nowhere to report, so the request is logged and dropped.
        if (onNetRequestListener == null) {
            Log.e(TAG, "onNetRequestListener == null");
            return;
        }

        // An empty URL is reported to the unwrapped listener on the caller's thread, before any
        // wrapping or queuing.
        if (TextUtils.isEmpty(url)) {
            onNetRequestListener.onCompleted(false, null, null, Status.ERROR_REQUEST_URL_EMPTY.code, Status.ERROR_REQUEST_URL_EMPTY.msg);
            return;
        }

        final OnNetRequestListenerOnMain proxy = new OnNetRequestListenerOnMain(mainHandler, onNetRequestListener);
        // params becomes one "a=1&b=2" string here; dispatch decides whether it goes into the URL
        // or the body.
        final String packParams = packParams(params);
        dispatch(url, headers, method, packParams, proxy);
    }

    void internalHttps(final String url, final ArrayMap<String, String> headers, final Method method, final String packParams, final OnNetRequestListener onNetRequestListener) {
        threadPool.execute(() -> {
            HttpsURLConnection httpsURLConnection = null;
            try {
                httpsURLConnection = packHttpsURLConnection(url, method, headers);

                // GET never writes a body because dispatch passes null packParams for it; an empty
                // POST body is skipped too.
                if (!TextUtils.isEmpty(packParams) && Method.POST.equals(method)) {
                    Log.d(TAG, "content : " + packParams);
                    //设置body
                    writeString(httpsURLConnection.getOutputStream(), packParams);
                }

                processResponse(onNetRequestListener, httpsURLConnection);
            } catch (IOException e) {
                e.printStackTrace();
                // Connect, write and read errors, and a malformed URL, all end here with the stack
                // trace as msg.
                onNetRequestListener.onCompleted(false, null, null, Status.ERROR_REQUEST_HTTPS_OPERATE.code, Log.getStackTraceString(e));
            } finally {
                if (httpsURLConnection != null) {
                    // Runs after processResponse has finished reading, so the response is consumed
                    // before the connection is released.
                    httpsURLConnection.disconnect();
                }
            }
        });
    }

    void internalHttp(final String url, final ArrayMap<String, String> headers, final Method method, final String packParams, final OnNetRequestListener onNetRequestListener) {
        threadPool.execute(() -> {
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = packHttpURLConnection(url, method, headers);

                if (!TextUtils.isEmpty(packParams) && Method.POST.equals(method)) {
                    Log.d(TAG, "content : " + packParams);
                    //设置body
                    writeString(httpURLConnection.getOutputStream(), packParams);
                }

                processResponse(onNetRequestListener, httpURLConnection);
            } catch (IOException e) {
                e.printStackTrace();
                // Same as the HTTPS branch but with ERROR_REQUEST_HTTP_OPERATE, so callers can
                // tell which branch failed.
                onNetRequestListener.onCompleted(false, null, null, Status.ERROR_REQUEST_HTTP_OPERATE.code, Log.getStackTraceString(e));
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        });
    }

    void dispatch(final String url, final ArrayMap<String, String> headers, final Method method, final String packParams, final OnNetRequestListener onNetRequestListener) {
        String fixUrl = url;
        String fixPackParams = null;
        // POST keeps params for the body and leaves the URL as is; GET appends them, e.g.
        // "api?x=1" with "a=2" becomes "api?x=1&a=2" and "api" becomes "api?a=2".
        if (Method.POST.equals(method)) {
            fixPackParams = packParams;
        } else {
            if (!TextUtils.isEmpty(packParams)) {
                fixUrl += fixUrl.contains("?") ? "&" : "?";
                fixUrl += packParams;
            }
        }

        // Only the https branch applies socketFactory; every other URL goes through internalHttp.
        if (fixUrl.startsWith("https")) {
            internalHttps(fixUrl, headers, method, fixPackParams, onNetRequestListener);
        } else {
            internalHttp(fixUrl, headers, method, fixPackParams, onNetRequestListener);
        }
    }

    private void processResponse(OnNetRequestListener onNetRequestListener, HttpURLConnection httpURLConnection) throws JsonSyntaxException, IOException {
        // getResponseCode waits for the server's reply, after any POST body has been written.
        int responseCode = httpURLConnection.getResponseCode();
        String responseMessage = httpURLConnection.getResponseMessage();
        Log.d(TAG, "responseCode : " + responseCode);
        Log.d(TAG, "responseMessage : " + responseMessage);
        // Only exactly 200 counts as success; 201 or 204 go to the failure branch with the HTTP
        // code and message.
        if (HttpsURLConnection.HTTP_OK == responseCode) {
            String result = readString(httpURLConnection.getInputStream());
            Log.d(TAG, "result : " + result);
            // An empty 200 body is reported as a failure, but the raw result is still passed
            // along.
            if (TextUtils.isEmpty(result)) {
                //数据为空
                onNetRequestListener.onCompleted(false, result, null, Status.ERROR_RESPONSE_EMPTY.code, Status.ERROR_RESPONSE_EMPTY.msg);
                return;
            }

            Type type = onNetRequestListener.getDataType();
            //对用户不做过多的要求
            if (type == null) {
                onNetRequestListener.onCompleted(true, result, null, Status.COMPLETED.code, Status.COMPLETED.msg);
                return;
            }

            try {
                // 转化异常，转换格式不对
                Object o = gson.fromJson(result, type);
                onNetRequestListener.onCompleted(true, result, o, Status.COMPLETED.code, Status.COMPLETED.msg);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "解析响应数据失败 : " + result + "," + Log.getStackTraceString(e));
                onNetRequestListener.onCompleted(false, result, null, Status.ERROR_JSON_SYNTAX_EXCEPTION.code, Status.ERROR_JSON_SYNTAX_EXCEPTION.msg);
            } catch (ClassCastException e) {
                Log.e(TAG, "转换异常 : " + result + "," + Log.getStackTraceString(e));
                onNetRequestListener.onCompleted(false, result, null, Status.ERROR_CLASS_CAST_EXCEPTION.code, Status.ERROR_CLASS_CAST_EXCEPTION.msg);
            }
        } else {
            //服务请求失败，
            onNetRequestListener.onCompleted(false, null, null, responseCode, responseMessage);
        }
    }

    @NonNull
    private HttpsURLConnection packHttpsURLConnection(@NonNull String url, Method method, ArrayMap<String, String> headers) throws IOException {
        Log.d(TAG, "https : " + method.name() + " -> " + url);
        // openConnection does not contact the server yet; the cast holds because dispatch routes
        // only https URLs here.
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();

        configConnection(method, headers, httpsURLConnection);

        //设置ssl
        if (socketFactory != null) {
            httpsURLConnection.setSSLSocketFactory(socketFactory);
        }
        //连接
        httpsURLConnection.connect();
        return httpsURLConnection;
    }

    @NonNull
    private HttpURLConnection packHttpURLConnection(@NonNull String url, Method method, ArrayMap<String, String> headers) throws IOException {
        Log.d(TAG, "http : " + method.name() + " -> " + url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();

        configConnection(method, headers, httpURLConnection);

        //连接
        httpURLConnection.connect();
        return httpURLConnection;
    }

    private void configConnection(Method method, ArrayMap<String, String> headers, HttpURLConnection httpURLConnection) throws ProtocolException {
        //设置超时时间
        httpURLConnection.setReadTimeout(TIMEOUT);
        httpURLConnection.setConnectTimeout(TIMEOUT);
        httpURLConnection.setRequestMethod(method.name());

        //设置请求头
        setupHeaders(headers, httpURLConnection);

        if (Method.POST.equals(method)) {
            // setDoOutput is required before getOutputStream can be used; GET leaves it off, so no
            // body can be written.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
        }
    }

    /**
     * Keys and values are URL-encoded as UTF-8. A null value becomes "key=null", and an empty or
     * null map returns null so no "?" is added.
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
        //删除最后一个&符号
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    private void setupHeaders(ArrayMap<String, String> headers, HttpURLConnection httpURLConnection) {

        //关闭连接，放在最前面，自定义的请求头可以覆盖它
        httpURLConnection.setRequestProperty("Connection", "close");

        if (headers == null || headers.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> item : headers.entrySet()) {
            // Caller headers are set after "Connection: close" and replace any value already set
            // under the same key.
            httpURLConnection.setRequestProperty(item.getKey(), item.getValue());
        }
    }

    @Override
    public void postJson(String url, ArrayMap<String, String> headers, String json, OnNetRequestListener onNetRequestListener) {
        Log.d(TAG, "POST JSON " + url);
        final OnNetRequestListenerOnMain proxy = new OnNetRequestListenerOnMain(mainHandler, onNetRequestListener);
        // json takes the place of the packed params, and because the method is POST dispatch sends
        // it unchanged as the body.
        dispatch(url, headers, Method.POST, json, proxy);
    }

    String readString(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // No charset is given, so the platform default is used, which is UTF-8 on Android;
            // readLine drops line breaks, so "{\n}" is read as "{}".
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } finally {
            closeCloseable(reader);
        }
    }

    void writeString(OutputStream outputStream, String content) throws IOException {
        BufferedWriter bufferedWriter = null;
        try {
            // Uses the platform default charset; closing the writer also closes the connection's
            // output stream.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            bufferedWriter.write(content);
            bufferedWriter.flush();
        } finally {
            closeCloseable(bufferedWriter);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace a result already read or an exception
     * already thrown.
     */
    void closeCloseable(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            //ignore
        }
    }
}
