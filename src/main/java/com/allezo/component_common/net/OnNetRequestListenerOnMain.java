/*
 * Wraps another listener so that its onCompleted runs on the given Handler's thread, while
 * getDataType is answered at once from the wrapped listener on the caller's thread.
 */
package com.allezo.component_common.net;

import android.os.Handler;

import java.lang.reflect.Type;

@Deprecated
public class OnNetRequestListenerOnMain<Data> implements INetRequest.OnNetRequestListener<Data> {

    private final Handler mainHandler;

    private final INetRequest.OnNetRequestListener<Data> onNetRequestListener;

    public OnNetRequestListenerOnMain(Handler mainHandler, INetRequest.OnNetRequestListener<Data> onNetRequestListener) {
        this.mainHandler = mainHandler;
        this.onNetRequestListener = onNetRequestListener;
    }

    @Override
    public void onCompleted(boolean success, String response, Data data, int code, String describe) {
        // The lambda captures all five arguments, so they reach the wrapped listener unchanged
        // when the handler runs it.
        mainHandler.post(() -> onNetRequestListener.onCompleted(success, response, data, code, describe));
    }

    @Override
    public Type getDataType() {
        return onNetRequestListener.getDataType();
    }

}
