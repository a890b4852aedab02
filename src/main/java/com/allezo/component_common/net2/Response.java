package com.allezo.component_common.net2;

import com.allezo.component_common.Status;

/**
 * What a request ends with: the server's HTTP code, message and body, or a negative Status code
 * and its message when no answer came.
 */
public class Response {

    public final int code;
    public final String message;
    public final String body;
    public final Throwable throwable;

    public Response(Status status) {
        this(status, null);
    }

    public Response(Status status, Throwable throwable) {
        this(status.code, status.msg, null, throwable);
    }

    public Response(int code, String message, String body) {
        this(code, message, body, null);
    }

    private Response(int code, String message, String body, Throwable throwable) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.throwable = throwable;
    }

    /**
     * True for an HTTP 2xx answer.
     */
    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }
}
