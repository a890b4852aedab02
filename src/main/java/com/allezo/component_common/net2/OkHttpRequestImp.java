/*
 * Implements the sync and async hooks with one OkHttp client. sync builds the request from the
 * headers, method, URL and packed params string, then executes it on the calling thread. It turns
 * the outcome into a Response, errors included, instead of throwing. async runs sync on the
 * inherited netRequestPool and posts the Response to the main looper, where the listener receives
 * it with its success flag.
 */
package com.allezo.component_common.net2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.allezo.component_common.Status;
import com.allezo.component_common.net.IgnoreHostnameVerifier;
import com.allezo.component_common.net.IgnoreSocketFactory;
import com.allezo.component_common.net.IgnoreX509TrustManager;
import com.allezo.component_log.Log;
import com.allezo.component_utils.CompatUtils;
import com.google.gson.Gson;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpRequestImp extends AbstractNetRequest {

    public static final String TAG = OkHttpRequestImp.class.getSimpleName();

    /**
     * Built once in the constructor and used by every sync call, from whichever thread runs it.
     */
    final OkHttpClient okHttpClient;

    /**
     * Longest piece passed to one Log.d call; longer log messages are split into pieces of this
     * size.
     */
    private static final int MAX_LEN_LOG = 3072;

    private static final Gson gson = new Gson();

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
        // Empty messages are dropped. A 7000-character message is logged in three pieces, 0–3072,
        // 3072–6144 and 6144–7000, while 3072 characters or fewer go out in one call.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(message ->{
            if (TextUtils.isEmpty(message)) {
                return;
            }
            int length = message.length();
            if (length > MAX_LEN_LOG) {
                for (int i = 0; i < length; i += MAX_LEN_LOG) {
                    // 集合剩余长度 > MAX_LEN_LOG
                    if (i + MAX_LEN_LOG < length) {
                        Log.d("okHttp", message.substring(i, i + MAX_LEN_LOG));
                    } else {
                        Log.d("okHttp", message.substring(i, length));
                    }
                }
            } else { // 集合剩余长度 < MAX_LEN_LOG
                Log.d("okHttp", message);
            }
        });
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.hostnameVerifier(new IgnoreHostnameVerifier());

        // The connect timeout is INetRequest.TIMEOUT, 30000 ms; read and write timeouts are not
        // set here.
        this.okHttpClient = builder.retryOnConnectionFailure(true)
                .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(httpLoggingInterceptor)
                .build();
    }

    @Override
    protected Response sync(String url, Method method, ArrayMap<String, String> headers, String params) {
        Request.Builder builder = new Request.Builder();
        addHeaders(headers, builder);

        // A GET with an empty URL fails requireNonNull with a NullPointerException, and OkHttp
        // rejects a malformed URL string with IllegalArgumentException. Both become error
        // Responses before any network call.
        try {
            setUrlAndParams(method, url, params, builder);
        } catch (NullPointerException e) {
            return new Response(Status.ERROR_REQUEST_URL_EMPTY, e);
        } catch (IllegalArgumentException e) {
            return new Response(Status.ERROR_DOWNLOAD_URL_FORMAT, e);
        }

        Request request = builder.build();
        Call call = okHttpClient.newCall(request);
        try {
            // Blocks this thread until the reply arrives. The HTTP status is not checked here, so
            // a 404 with a body still returns its code, message and content.
            okhttp3.Response response = call.execute();
            ResponseBody body = response.body();
            if (body == null) {
                return new Response(Status.ERROR_RESPONSE_EMPTY);
            }

            // Reads the whole body into memory and closes it.
            String content = body.string();

            if (TextUtils.isEmpty(content)) {
                return new Response(Status.ERROR_RESPONSE_EMPTY);
            }

            return new Response(response.code(), response.message(), content);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("newCall", e);
            return new Response(CompatUtils.hash(e), e.getClass().getName(), null);
        }
    }

    @Override
    protected void async(String url, Method method, ArrayMap<String, String> headers, String params,
                         OnNetRequestListener onNetRequestListener) {
        // sync finishes on a pool thread, then the listener is called on the main thread, with no
        // null check, through a new Handler made for each request.
        netRequestPool.execute(() -> {
            Response response = sync(url, method, headers, params);
            new Handler(Looper.getMainLooper()).post(() -> onNetRequestListener.onResponse(response.isSuccess(), response));
        });
    }

    /**
     * For GET, the already encoded params are appended to the URL. For POST, the text is tried as
     * a JSON object: if it parses it is sent as application/json, otherwise as form-urlencoded, as
     * with a=1&b=2. Null or empty text gives an empty form body, because OkHttp needs a body for
     * POST.
     */
    private void setUrlAndParams(Method method, String url, String params, Request.Builder builder)
            throws IllegalArgumentException {
        if (Method.GET.equals(method)) {
            builder.url(Objects.requireNonNull(rebuildUrl(url, params)));
            builder.get();
        } else if (Method.POST.equals(method)) {
            builder.url(url);

            if (!TextUtils.isEmpty(params)) {
                try {
                    // Parsed only as a test; the parsed object is discarded and the original text
                    // is sent.
                    new JSONObject(params);
                    final String jsonContentType = "application/json; charset=utf-8";
                    RequestBody body = RequestBody.create(MediaType.parse(jsonContentType),
                            params);
                    builder.post(body);
                } catch (JSONException e) {
                    // 表单提交
                    builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), params));
                }
            } else {
                builder.post(new FormBody.Builder().build());
            }
        }
    }

    /**
     * Connection: close goes first and addHeader appends, so a caller's own Connection header is
     * added as another value.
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

    private String rebuildUrl(final String oldUrl, final String param) {
        if (TextUtils.isEmpty(oldUrl)) {
            return null;
        }
        if (param == null || param.isEmpty()) {
            return oldUrl;
        }
        StringBuilder stringBuilder = new StringBuilder(256);
        if (oldUrl.endsWith("/") || oldUrl.endsWith("?")) {
            stringBuilder.append(oldUrl.substring(0, (oldUrl.length() - 1)));
        } else {
            stringBuilder.append(oldUrl);
        }
        stringBuilder.append(stringBuilder.indexOf("?") < 0 ? "?" : "&");

        stringBuilder.append(param);

        return stringBuilder.toString();
    }

}
