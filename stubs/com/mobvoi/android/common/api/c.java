// Stand-in for the Ticwear (Mobvoi) SDK's MobvoiApiClient under its obfuscated name
// com.mobvoi.android.common.api.c, written from this project's callers. Connecting reports back on
// the main looper.
package com.mobvoi.android.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mobvoi.android.common.a_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c {

    /**
     * ConnectionCallbacks
     */
    public interface b {
        /**
         * onConnectionSuspended
         */
        void a(int cause);

        /**
         * onConnected
         */
        void a(Bundle connectionHint);
    }

    /**
     * OnConnectionFailedListener
     */
    public interface c_2 {
        void a(a_2 result);
    }

    private final Context context;
    private final List<Api> apis;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<b> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<c_2> failedListeners = new CopyOnWriteArrayList<>();
    private boolean connecting;
    private boolean connected;
    private final Runnable finishConnect = new Runnable() {
        @Override
        public void run() {
            a_2 failure = null;
            synchronized (c.this) {
                // A disconnect before this turn cancels the connect.
                if (!connecting) {
                    return;
                }
                connecting = false;
                for (Api api : apis) {
                    if (!api.isAvailable(context)) {
                        failure = new a_2(a_2.SERVICE_MISSING);
                        break;
                    }
                }
                connected = failure == null;
            }
            if (failure == null) {
                for (b callbacks : connectionCallbacks) {
                    callbacks.a((Bundle) null);
                }
            } else {
                for (c_2 listener : failedListeners) {
                    listener.a(failure);
                }
            }
        }
    };

    private c(a builder) {
        context = builder.context;
        apis = new ArrayList<>(builder.apis);
    }

    public Context getContext() {
        return context;
    }

    /**
     * connect: the registered callbacks hear the outcome on the main looper.
     */
    public synchronized void a() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(finishConnect);
    }

    /**
     * disconnect; does nothing when not connected.
     */
    public synchronized void b() {
        connecting = false;
        connected = false;
    }

    /**
     * isConnected
     */
    public synchronized boolean c() {
        return connected;
    }

    /**
     * registerConnectionCallbacks
     */
    public void a(b callbacks) {
        connectionCallbacks.addIfAbsent(callbacks);
    }

    /**
     * registerConnectionFailedListener
     */
    public void a(c_2 listener) {
        failedListeners.addIfAbsent(listener);
    }

    /**
     * unregisterConnectionCallbacks
     */
    public void b(b callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    /**
     * unregisterConnectionFailedListener
     */
    public void b(c_2 listener) {
        failedListeners.remove(listener);
    }

    /**
     * Builder
     */
    public static class a {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();

        public a(Context context) {
            this.context = context;
        }

        /**
         * addApi
         */
        public a a(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * build
         */
        public c a() {
            return new c(this);
        }
    }
}
