package com.allezo.component_common.net2;

public interface OnNetRequestListener {
    /**
     * complete result
     *
     * @param success {@code true} for success and {@code false} for failure.
     * @param data  response from server.
     */
    void onResponse(boolean success, Response data);
}
