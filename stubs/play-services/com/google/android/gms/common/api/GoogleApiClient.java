// Stand-in for Google Play services' GoogleApiClient: the connection to Play services that the
// location API is used through. connect() connects as a device would, asynchronously: the client
// is "connecting" until the main looper runs the posted step, which marks it connected and calls
// each ConnectionCallbacks.onConnected(null).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        // The location API, the only one used, needs nothing set up on the client.
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        // Connecting to the device's Play services does not fail here, so this listener is never
        // called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * This builds even when no API was added, whereas the library's build() rejects a builder
         * without addApi.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return state == CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return state == CONNECTING;
    }

    public synchronized void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishConnecting();
            }
        });
    }

    public synchronized void disconnect() {
        // A connection still pending is dropped: its posted step finds the client disconnected.
        state = DISCONNECTED;
    }

    /**
     * Clears the account chosen for this client, then reconnects. As on a device the client is
     * still connected when this returns; the reconnect follows later on the main looper, and only
     * if the client is still connected by then.
     */
    public void clearDefaultAccountAndReconnect() {
        // Returns nothing here, unlike the library's method, which gives a PendingResult<Status>.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (state != CONNECTED) {
                        return;
                    }
                    state = DISCONNECTED;
                }
                connect();
            }
        });
    }

    private void finishConnecting() {
        synchronized (this) {
            if (state != CONNECTING) {
                return;
            }
            state = CONNECTED;
        }
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            callbacks.onConnected(null);
        }
    }
}
