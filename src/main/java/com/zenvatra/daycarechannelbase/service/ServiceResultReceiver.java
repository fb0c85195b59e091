/*
 * Forwards each result sent by a service to the ResultListener currently set, on the thread of the
 * Handler given at construction. If no listener is set, the result is dropped.
 */
package com.zenvatra.daycarechannelbase.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ServiceResultReceiver extends ResultReceiver {

    private ResultListener listener;

    public ServiceResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Each call replaces the previous listener, and passing null detaches it.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }

    public interface ResultListener {
        public void onResult(int resultCode, Bundle resultData);
    }

}
