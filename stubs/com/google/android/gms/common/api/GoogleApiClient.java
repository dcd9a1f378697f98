// Stand-in for Google Play services base (not served here; needs Google Play services): a client
// that "connects" locally. connect() reports onConnected on the main thread (posted, as the real
// client is asynchronous); disconnect() drops a pending report. ConnectionResult is the real class
// from play-services-basement.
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

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final Runnable mReportConnected = this::reportConnected;
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mConnectionCallbacks = new ArrayList<>(builder.mConnectionCallbacks);
    }

    public synchronized void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mMainHandler.post(mReportConnected);
    }

    public synchronized void disconnect() {
        mMainHandler.removeCallbacks(mReportConnected);
        mConnecting = false;
        mConnected = false;
    }

    private void reportConnected() {
        synchronized (this) {
            if (!mConnecting) {
                return;
            }
            mConnecting = false;
            mConnected = true;
        }
        for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /** Accepted but never called: the local connection cannot fail. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
