// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api), written
// from this project's callers. The work runs on the main looper after the calls already queued
// there (such as a connect), and the callback is delivered on the main looper after it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private R result;

    protected PendingResult() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result = produce();
            }
        });
    }

    /**
     * The work that gives the result; runs once, on the main looper.
     */
    protected abstract R produce();

    public void setResultCallback(final ResultCallback<? super R> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
