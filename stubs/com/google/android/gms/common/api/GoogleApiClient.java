// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), written
// from this project's callers. Connecting reports back on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connecting takes one turn of the main looper. Unless disconnect came first, the client counts as
 * connected when every added Api's system service exists, and then each registered callback gets
 * onConnected(null); otherwise each failure listener gets SERVICE_MISSING.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<Api> apis;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<ConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private boolean connecting;
    private boolean connected;
    private final Runnable finishConnect = new Runnable() {
        @Override
        public void run() {
            ConnectionResult failure = null;
            synchronized (GoogleApiClient.this) {
                // A disconnect before this turn cancels the connect.
                if (!connecting) {
                    return;
                }
                connecting = false;
                for (Api api : apis) {
                    if (!api.isAvailable(context)) {
                        failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
                        break;
                    }
                }
                connected = failure == null;
            }
            if (failure == null) {
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(failure);
                }
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<>(builder.apis);
        connectionCallbacks.addAll(builder.connectionCallbacks);
        failedListeners.addAll(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The registered callbacks hear the outcome on the main looper.
     */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(finishConnect);
    }

    /**
     * Does nothing when not connected.
     */
    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.addIfAbsent(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.addIfAbsent(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public static class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * This client has no accounts, so it changes nothing.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * This client has no accounts, so it changes nothing.
         */
        public Builder useDefaultAccount() {
            return this;
        }

        /**
         * Builds with no Api as well, and connect then reports onConnected, whereas the Play
         * services builder throws unless addApi was called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
