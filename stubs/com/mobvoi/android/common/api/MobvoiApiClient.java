// Stand-in for the Ticwear (Mobvoi) SDK's MobvoiApiClient (com.mobvoi.android.common.api), written
// from this project's callers. Connecting reports back on the main looper.
package com.mobvoi.android.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mobvoi.android.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobvoiApiClient {

    public interface ConnectionCallbacks {
        void onConnectionSuspended(int cause);

        void onConnected(Bundle connectionHint);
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
    /**
     * Connecting here only checks that the system service named by each added Api exists, and
     * nothing ever calls onConnectionSuspended. The Ticwear client instead connects to the Mobvoi
     * services on the watch.
     */
    private final Runnable finishConnect = new Runnable() {
        @Override
        public void run() {
            ConnectionResult failure = null;
            synchronized (MobvoiApiClient.this) {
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

    private MobvoiApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<>(builder.apis);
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

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public MobvoiApiClient build() {
            return new MobvoiApiClient(this);
        }
    }
}
