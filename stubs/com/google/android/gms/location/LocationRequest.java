// Stand-in for Google Play services location (not served here; needs Google Play services): the
// parameters of a FusedLocationProviderClient update request.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private long mInterval = 60 * 60 * 1000L;
    private long mFastestInterval = mInterval / 6;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private float mSmallestDisplacement;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Unlike Play services, where setInterval also resets the fastest interval to a sixth of the
     * new interval unless it was set explicitly, this stub leaves the fastest interval unchanged.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid fastest interval: " + millis);
        }
        mFastestInterval = millis;
        return this;
    }

    /**
     * This stub accepts any int, unlike Play services, which throws IllegalArgumentException for
     * an unknown priority.
     */
    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("invalid displacement: " + meters);
        }
        mSmallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority " + mPriority + ", interval " + mInterval
                + " ms, fastest " + mFastestInterval + " ms, displacement "
                + mSmallestDisplacement + " m]";
    }
}
