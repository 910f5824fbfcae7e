// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services): a client
// for the stand-in services. Connecting always works; like the real client, connect() returns at
// once and onConnected comes later on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls this, since nothing in it can drop a connection. Play services
         * calls it when the connection to the service is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final Map<Api<?>, Object> mApis = new HashMap<>();
        private FragmentActivity mAutoManageActivity;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Connections never fail here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            mApis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        /** The client is connected when built and disconnected by stopAutoManage. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManageActivity = activity;
            return this;
        }

        /**
         * This stub builds a client even when no API was added. Play services throws in that case.
         */
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(mCallbacks, mApis);
            if (mAutoManageActivity != null) {
                client.connect();
            }
            return client;
        }
    }

    private final List<ConnectionCallbacks> mCallbacks;
    private final Map<Api<?>, Object> mApis;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, Map<Api<?>, Object> apis) {
        mCallbacks = new ArrayList<>(callbacks);
        mApis = new HashMap<>(apis);
    }

    /** The options the client was built with for this API (null if none or not added). */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) mApis.get(api);
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return; // disconnected meanwhile
                }
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void stopAutoManage(FragmentActivity activity) {
        disconnect();
    }
}
