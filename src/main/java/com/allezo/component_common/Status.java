/*
 * Result codes with messages reported to download and request callers: the -1000 range covers
 * downloads, the -2000 range the request layer, and 0 a plain success.
 */
package com.allezo.component_common;

public enum Status {

    ERROR_DOWNLOAD_URL_EMPTY(-1001, "The download url is empty"),
    ERROR_DOWNLOAD_URL_FORMAT(-1002, "The download url format error"),
    ERROR_DOWNLOAD_DIRECTORY_EMPTY(-1003, "The download directory is not set"),
    ERROR_DOWNLOAD_REPEATED_REQUEST(-1004, "Repeated request in download queue"),
    ERROR_UNKNOWN(-1005, "unknown error"),
    /**
     * Negative yet not a failure: the download code passes it to the success callbacks when a
     * nonempty file for the URL is already on disk.
     */
    DOWNLOAD_ALREADY_COMPLETED(-1000, "Already download completed"),
    COMPLETED(0, "completed"),
    ERROR_JSON_SYNTAX_EXCEPTION(-2001, "JsonSyntaxException"),
    ERROR_REQUEST_URL_EMPTY(-2002, "The request url isEmpty"),
    ERROR_REQUEST_HTTP_OPERATE(-2003, "internalHttp catch"),
    ERROR_REQUEST_HTTPS_OPERATE(-2004, "internalHttps catch"),
    ERROR_RESPONSE_EMPTY(-2005, "response is empty"),
    ERROR_CLASS_CAST_EXCEPTION(-2006, "ClassCastException"),
    ERROR_NULL_POINTER_EXCEPTION(-2007, "NullPointerException");

    public final int code;
    public final String msg;

    Status(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
