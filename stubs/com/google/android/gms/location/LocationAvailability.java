// Stand-in for Google Play services location (not served here; needs Google Play services): whether
// fixes can currently be delivered.
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean mAvailable;

    public LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + mAvailable + "]";
    }
}
