// Stand-in for Google Play services location (not served here; needs Google Play services): hands
// on the platform LocationManager's GPS fixes. Each LocationCallback gets its own platform listener
// on GPS_PROVIDER; a fix becomes a one-element LocationResult, and the provider being enabled or
// disabled becomes a LocationAvailability. Without ACCESS_FINE_LOCATION requestLocationUpdates
// throws SecurityException, as the platform does (checked here too, since Robolectric's
// LocationManager does not enforce permissions).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, android.location.LocationListener> mListeners =
            new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers the callback for GPS fixes (minTime = interval, minDistance = smallest
     * displacement), delivered on the given looper or, when it is null, the calling thread's.
     * Requesting again with the same callback replaces the earlier registration.
     */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request,
                                                          LocationCallback callback,
                                                          Looper looper) {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission to "
                    + "request GPS location updates.");
        }
        android.location.LocationListener listener = new CallbackListener(callback);
        // Registered before the old listener goes, so a SecurityException leaves things as they were.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getInterval(), request.getSmallestDisplacement(), listener,
                looper != null ? looper : Looper.myLooper());
        android.location.LocationListener previous = mListeners.put(callback, listener);
        if (previous != null) {
            mLocationManager.removeUpdates(previous);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private static final class CallbackListener implements android.location.LocationListener {

        private final LocationCallback mCallback;

        CallbackListener(LocationCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            mCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onProviderEnabled(String provider) {
            mCallback.onLocationAvailability(new LocationAvailability(true));
        }

        @Override
        public void onProviderDisabled(String provider) {
            mCallback.onLocationAvailability(new LocationAvailability(false));
        }
    }
}
