// Stand-in for Google Play services location (not served here; needs Google Play services):
// receives fixes and availability changes from FusedLocationProviderClient; both are no-ops here.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
