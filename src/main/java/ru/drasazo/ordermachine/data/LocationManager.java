/*
 * Holds the latest device Location in a single lazily created instance. updateLocation stores a
 * copy and getLocation hands out a copy, so no caller shares or mutates the stored object. Null
 * clears the location.
 */
package ru.drasazo.ordermachine.data;

import android.location.Location;

public class LocationManager {

    private static volatile LocationManager instance = null;
    private Location mLocation;

    /**
     * The instance field is volatile, so the lock is taken only while the instance is still unset.
     */
    public static LocationManager get() {
        LocationManager localInstance = instance;
        if (localInstance == null) {
            synchronized (LocationManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new LocationManager();
                }
            }
        }
        return instance;
    }

    public synchronized void updateLocation(Location location) {
        if (location == null) {
            mLocation = null;
            return;
        }
        mLocation = new Location(location);
    }

    public synchronized Location getLocation() {
        if (mLocation == null) {
            return null;
        }
        return new Location(mLocation);
    }
}
