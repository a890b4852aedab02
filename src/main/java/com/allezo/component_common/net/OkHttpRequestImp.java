/*
 * Sends HTTP requests asynchronously through one OkHttp client and reports each outcome to a
 * listener on the main thread. request and postJson both go through setup. setup adds the headers,
 * lets a ProcessCallback fill in the URL and body or cancel by returning null, then enqueues the
 * call with a fresh CallbackAdapter. The adapter runs on OkHttp's callback thread, stores either
 * the body text or the IOException, and posts itself to the main looper. There, run turns that
 * stored state into one onCompleted call, parsing JSON with the shared Gson when the listener
 * names a data type.
 */
package com.allezo.component_common.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.allezo.component_common.Status;
import com.allezo.component_log.Log;
import com.allezo.component_utils.CompatUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

@Deprecated
public class OkHttpRequestImp extends AbstractNetRequest {

    public static final String TAG = OkHttpRequestImp.class.getSimpleName();

    /**
     * Built once in the constructor and shared by every request from this instance, so all calls
     * share its timeout, retry and logging settings.
     */
    final OkHttpClient okHttpClient;

    /**
     * Shared by all adapters; it is only used inside run, which executes on the main thread.
     */
    private static final Gson gson = new Gson();

    /**
     * Lets request and postJson set the URL and body on a builder that already carries the
     * headers; setup builds and enqueues whatever comes back.
     */
    interface ProcessCallback {
        /**
         * {@code null} sends no request
         */
        Request.Builder process(Request.Builder requestBuilder);
    }

    /**
     * One instance per call. OkHttp invokes onFailure or onResponse on its own thread, the result
     * is kept in e or responseBody, and run then reports it on the main thread. Reusing an
     * instance for a second call would mix the stored state of both calls.
     */
    static class CallbackAdapter implements Callback, Runnable {

        private final INetRequest.OnNetRequestListener onNetRequestListener;

        /**
         * Bound to the main looper so every listener call happens on the UI thread, whichever
         * thread OkHttp called back on.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Set by onFailure; run only reads it when responseBody is still null.
         */
        private IOException e;

        /**
         * Non-null only after a successful read in onResponse; run treats null as a failure.
         */
        private String responseBody;

        public CallbackAdapter(INetRequest.OnNetRequestListener onNetRequestListener) {
            this.onNetRequestListener = onNetRequestListener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Stored before the post so that run, reading it on the main thread, finds it set.
            this.e = e;
            handler.post(this);
            Log.e(TAG, "response " + call.request().url().toString() + "\r\n" + Log.getStackTraceString(e));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Non-2xx replies skip the body entirely: the listener gets the HTTP status code and
            // message with no response text, and run is never posted for this call.
            if (!response.isSuccessful()) {
                // Closing releases the unread body; code and message remain readable afterwards,
                // which the posted lambda relies on.
                response.close();
                handler.post(() -> {
                    if (onNetRequestListener != null) {
                        onNetRequestListener.onCompleted(false, null, null, response.code(), response.message());
                    }
                });
                return;
            }
            ResponseBody body = response.body();
            if (body == null) {
                // A missing body goes through onFailure, so it is reported like a network error,
                // with a code from CompatUtils.hash of that exception.
                onFailure(call, new IOException("onResponse, ResponseBody == null"));
                return;
            }
            try {
                // Reads the whole body into memory here on the OkHttp thread, so run on the main
                // thread only handles a String.
                responseBody = body.string();
            } catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
                return;
            }
            handler.post(this);
        }

        @Override
        public void run() {
            // Null body text means no body was read: a stored exception gives its hash as the code
            // and its stack trace as the description; with no exception, ERROR_UNKNOWN is
            // reported.
            if (responseBody == null) {
                if (onNetRequestListener != null) {
                    if (e == null) {
                        onNetRequestListener.onCompleted(false, null, null, Status.ERROR_UNKNOWN.code, Status.ERROR_UNKNOWN.msg);
                    } else {
                        onNetRequestListener.onCompleted(false, null, null, CompatUtils.hash(e), Log.getStackTraceString(e));
                    }
                }
                return;
            }
            // The listener check comes before the empty-body test, so a call made without a
            // listener simply discards its result.
            if (onNetRequestListener == null) {
                return;
            }

            // A successful but empty body counts as a failure; the empty string is still passed on
            // as the raw response.
            if (TextUtils.isEmpty(responseBody)) {
                onNetRequestListener.onCompleted(false, responseBody, null, Status.ERROR_RESPONSE_EMPTY.code, Status.ERROR_RESPONSE_EMPTY.msg);
                return;
            }

            // The type is asked for on the main thread at delivery time, not when the request was
            // made.
            Type type = onNetRequestListener.getDataType();
            // With no type, the result is success with the raw text and null data; a body of
            // {"a":1} arrives only as that string.
            if (type == null) {
                onNetRequestListener.onCompleted(true, responseBody, null, Status.COMPLETED.code, Status.COMPLETED.msg);
                return;
            }
            try {
                // Malformed JSON lands in the JsonSyntaxException branch. Both catch branches
                // report failure but still hand back the raw text.
                Object data = gson.fromJson(responseBody, type);
                onNetRequestListener.onCompleted(true, responseBody, data, Status.COMPLETED.code, Status.COMPLETED.msg);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "解析响应数据失败 : " + responseBody + "," + Log.getStackTraceString(e));
                onNetRequestListener.onCompleted(false, responseBody, null, Status.ERROR_JSON_SYNTAX_EXCEPTION.code, Status.ERROR_JSON_SYNTAX_EXCEPTION.msg);
            } catch (ClassCastException e) {
                Log.e(TAG, "转换异常 : " + responseBody + "," + Log.getStackTraceString(e));
                onNetRequestListener.onCompleted(false, responseBody, null, Status.ERROR_CLASS_CAST_EXCEPTION.code, Status.ERROR_CLASS_CAST_EXCEPTION.msg);
            }
        }

    }

    public OkHttpRequestImp() {
        IgnoreX509TrustManager _x509TrustManager = new IgnoreX509TrustManager();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            SSLSocketFactory sslSocketFactory = new IgnoreSocketFactory("SSL", _x509TrustManager)
                    .getSocketFactory();
            if (sslSocketFactory != null) {
                builder.sslSocketFactory(sslSocketFactory, _x509TrustManager);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "ssl error", e);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            Log.e(TAG, "ssl error", e);
        }
        // Logs every request and response line, header and body under the okHttp tag.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(message ->
                Log.d("okHttp", message)
        );
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.hostnameVerifier(new IgnoreHostnameVerifier());

        // The logger is added as a network interceptor, so it sees each request actually sent,
        // including redirects and retries. The connect timeout is TIMEOUT in milliseconds.
        this.okHttpClient = builder.retryOnConnectionFailure(true)
                .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(httpLoggingInterceptor)
                .build();
    }

    /**
     * params become a URL query for GET and a form body for POST.
     */
    @Override
    public void request(Method method, String url, ArrayMap<String, String> headers,
                        ArrayMap<String, String> params, INetRequest.OnNetRequestListener onNetRequestListener) {
        setup(headers, onNetRequestListener, builder -> {
            try {
                setUrlAndParams(method, url, params, builder);
            } catch (NullPointerException e) {
                e.printStackTrace();
                onNetRequestListener.onCompleted(false, null, null, CompatUtils.hash(e), Log.getStackTraceString(e));
                return null;
            }
            return builder;
        });
    }

    /**
     * jsonParams is sent as-is with a JSON content type. Null or empty text still produces a POST
     * with an empty form body, because OkHttp requires a body for POST.
     */
    @Override
    public void postJson(String url, ArrayMap<String, String> headers, String jsonParams, INetRequest.OnNetRequestListener onNetRequestListener) {
        setup(headers, onNetRequestListener, builder -> {
            builder.url(url);
            if (!TextUtils.isEmpty(jsonParams)) {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(mediaType, jsonParams);
                builder.post(requestBody);
            } else {
                builder.post(new FormBody.Builder().build());
            }
            return builder;
        });
    }

    /**
     * Headers are added before process runs, so the callback gets a builder that already holds
     * them. If process returns null, nothing is enqueued and setup itself never calls the
     * listener.
     */
    private void setup(ArrayMap<String, String> headers, INetRequest.OnNetRequestListener onNetRequestListener, ProcessCallback processCallback) {
        Request.Builder builder = new Request.Builder();
        addHeaders(headers, builder);
        // process
        builder = processCallback.process(builder);
        if (builder == null) {
            return;
        }
        Request request = builder.build();
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once; the adapter reports on the main thread later.
        call.enqueue(new CallbackAdapter(onNetRequestListener));
    }

    /**
     * Only GET and POST are handled. For GET, params become a query string via rebuildUrl; for
     * POST they become a form-urlencoded body in ArrayMap index order.
     */
    private void setUrlAndParams(Method method, String url, ArrayMap<String, String> params, Request.Builder builder) {
        if (Method.GET.equals(method)) {
            builder.url(Objects.requireNonNull(rebuildUrl(url, params)));
            builder.get();
        } else if (Method.POST.equals(method)) {
            builder.url(url);

            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            if (params != null && !params.isEmpty()) {
                for (int i = 0, size = params.size(); i < size; ++i) {
                    formBodyBuilder.add(params.keyAt(i), params.valueAt(i));
                }
            }
            builder.post(formBodyBuilder.build());
        }
    }

    /**
     * Connection: close is added first and addHeader appends, so a caller header named Connection
     * becomes a second value rather than replacing it.
     */
    private void addHeaders(final ArrayMap<String, String> headers, Request.Builder builder) {
        // 默认头信息
        builder.addHeader("Connection", "close");
        // 设置头信息
        if (headers != null && !headers.isEmpty()) {
            for (int i = 0, size = headers.size(); i < size; ++i) {
                builder.addHeader(headers.keyAt(i), headers.valueAt(i));
            }
        }
    }

    private String rebuildUrl(final String oldUrl, final ArrayMap<String, String> params) {
        if (TextUtils.isEmpty(oldUrl)) {
            return null;
        }
        if (params == null || params.isEmpty()) {
            return oldUrl;
        }
        StringBuilder stringBuilder = new StringBuilder(256);
        if (oldUrl.endsWith("/") || oldUrl.endsWith("?")) {
            stringBuilder.append(oldUrl.substring(0, (oldUrl.length() - 1)));
        } else {
            stringBuilder.append(oldUrl);
        }
        stringBuilder.append(stringBuilder.indexOf("?") < 0 ? "?" : "&");

        for (int i = 0, size = params.size(); i < size; ++i) {
            String key = params.keyAt(i);
            String value = params.valueAt(i);
            stringBuilder.append(Uri.encode(key));
            stringBuilder.append("=");
            stringBuilder.append(Uri.encode(value));
            // The separator only goes between pairs, so no trailing & is left.
            if (i != (size - 1)) {
                stringBuilder.append("&");
            }
        }

        try {
            return stringBuilder.toString();
        } finally {
            stringBuilder.setLength(0);
        }
    }

}
